// A stand-in for the WeiPingTai (微平台) platform server: the merchant's PHP backend, which can't be had here.
// It answers the calls listed in shared/API.md (plus `area` and `upload`) from its own in-memory store: the
// seed data below plus whatever the app posts. JDK only; run by hand: `java stubs/server/PlatformServer.java 18080`.
//
// Seed data:
//   wxuser "微平台商户"; 3 flash slides; categories 11 数码家电 (subs 13 手机通讯, 14 电脑办公, 15 家用电器) and
//   12 食品生鲜 (no subs); leaf 13 holds 6 supply products (product_list pages hold 4: two pages).
//   Areas: 440000 广东省 > 440300 深圳市 > 440305 南山区, 440304 福田区; 440000 > 440100 广州市 > 440106 天河区;
//   110000 北京市 > 110100 北京市 > 110105 朝阳区.
//   Shops (shop_list pages hold 2): 1 华强北数码城 (福田, promotion), 2 南山鲜果铺 (南山), 3 天河电器行 (天河,
//   promotion, empty tel), 4 朝阳办公用品 (朝阳, empty location), 5 福田手机专卖 (福田).
//   Shop 1 logs in with phone 13800000001, password 123456 (the other seeded shops have no password).
//   Products 101-113 are supply (sord 1), 114-116 demand (sord 2: shops 1, 2, 4); no orders.
// Every URL it hands out is built from the request's Host header and served here: /images/<name>.png (one small
// PNG), /uploads/<n>.<ext> (uploaded bytes), /pages/<name>.html (small HTML pages).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class PlatformServer {
    static final int SHOP_PAGE = 2, PRODUCT_PAGE = 4;
    static final String JSON = "application/json; charset=utf-8", TEXT = "text/plain; charset=utf-8",
            HTML = "text/html; charset=utf-8";
    static final byte[] PNG = makePng();

    static class Area { int id, pid; String name; }
    static class Cat { int id, pid; String name, intro, thumbs; }
    static class Shop {
        int id, star, province, city, country; boolean promo;
        String tel, password, name, thumbs, intro, desc, location, addr;
    }
    static class Product { int id, shopId, typeid, sord, promotion, hits; double price; long gmtCreate; String name, thumbs, intro, desc; }
    static class Order {
        int id, shopId, productId, counts, status; double price; long gmtCreate;
        String sn, productName, thumbs, name, tel, addr, desc, remark;
    }
    static class Raw { final String type, text; Raw(String type, String text) { this.type = type; this.text = text; } }

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final Map<Integer, Area> areas = new LinkedHashMap<>();
    private final Map<Integer, Cat> cats = new LinkedHashMap<>();
    private final Map<Integer, Shop> shops = new LinkedHashMap<>();
    private final Map<Integer, Product> products = new LinkedHashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Set<String> images = new HashSet<>();
    private final Map<String, String[]> pages = new LinkedHashMap<>(); // name -> {title, text}
    private final List<String[]> flash = new ArrayList<>();             // {img, page name, info}
    private int nextShop = 1, nextProduct = 101, nextOrder = 1, nextUpload = 1;

    public static void main(String[] args) {
        PlatformServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("WeiPingTai stand-in platform server: http://127.0.0.1:" + s.port()
                + "/index.php?g=Wap&m=Platform&a=index&token=x");
    }

    public static PlatformServer start(int port) {
        try {
            PlatformServer s = new PlatformServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private PlatformServer(int port) throws IOException {
        seed();
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newFixedThreadPool(8, r -> { Thread t = new Thread(r, "platform-server"); t.setDaemon(true); return t; });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
    }

    // ---------------------------------------------------------------- seed data

    private void seed() {
        area(440000, 0, "广东省"); area(440300, 440000, "深圳市"); area(440305, 440300, "南山区");
        area(440304, 440300, "福田区"); area(440100, 440000, "广州市"); area(440106, 440100, "天河区");
        area(110000, 0, "北京市"); area(110100, 110000, "北京市"); area(110105, 110100, "朝阳区");

        cat(11, 0, "数码家电", "手机、电脑与家用电器"); cat(12, 0, "食品生鲜", "新鲜水果与特产");
        cat(13, 11, "手机通讯", "手机及配件"); cat(14, 11, "电脑办公", "电脑与办公用品"); cat(15, 11, "家用电器", "厨房与生活电器");

        page("flash1", "新春特惠", "新春特惠：全场手机满千减百。");
        page("flash2", "鲜果直供", "产地直供的新鲜水果，次日送达。");
        page("flash3", "入驻微平台", "商户免费入驻微平台，开店只需三步。");
        page("about", "关于我们", "微平台是连接本地商户与顾客的商户平台。");
        page("contact", "联系我们", "客服电话：400-000-0000，邮箱：service@example.com。");
        flash.add(new String[]{img("flash1"), "flash1", "新春特惠"});
        flash.add(new String[]{img("flash2"), "flash2", "鲜果直供"});
        flash.add(new String[]{img("flash3"), "flash3", "入驻微平台"});
        img("header");

        shop("13800000001", "123456", "华强北数码城", "手机数码一站购齐", "经营各品牌手机、电脑及配件，正品行货。", 5,
                "114.085947,22.547049", 440000, 440300, 440304, "华强北路1号", true, null);
        shop("13800000002", null, "南山鲜果铺", "每日新鲜水果", "进口与国产水果批发零售。", 4,
                "113.930478,22.533191", 440000, 440300, 440305, "科技园南路8号", false, null);
        shop("", null, "天河电器行", "家电以旧换新", "空调、冰箱、厨房电器销售与安装。", 3,
                "113.361200,23.124680", 440000, 440100, 440106, "天河路208号", true, null);
        shop("13800000004", null, "朝阳办公用品", "办公用品送货上门", "纸张、文具、办公家具批发。", 4,
                "", 110000, 110100, 110105, "建国路88号", false, null);
        shop("13800000005", null, "福田手机专卖", "手机配件特价", "手机、充电宝、手机壳等配件。", 2,
                "114.055036,22.521700", 440000, 440300, 440304, "深南中路3号", false, null);

        // shop, category, sord, name, price, hits, promotion, day of 2015 (gmt_create)
        product(1, 13, 1, "华为 Mate 手机", 3999.00, 120, 1, 30);
        product(1, 13, 1, "小米 手机", 1999.00, 300, 2 | 8, 5);
        product(5, 13, 1, "苹果 iPhone", 5999.00, 80, 4, 52);
        product(5, 13, 1, "OPPO 手机", 2499.00, 45, 0, 17);
        product(1, 13, 1, "硅胶手机壳", 29.90, 510, 8, 41);
        product(5, 13, 1, "大容量充电宝", 99.00, 260, 1 | 4, 9);
        product(1, 14, 1, "轻薄笔记本电脑", 4599.00, 90, 2, 23);
        product(4, 14, 1, "A4 打印纸", 25.00, 150, 0, 60);
        product(4, 14, 1, "人体工学办公椅", 399.00, 60, 4 | 8, 2);
        product(3, 15, 1, "智能电饭煲", 299.00, 210, 1, 35);
        product(3, 15, 1, "变频空调", 2899.00, 35, 2, 14);
        product(2, 12, 1, "海南芒果", 39.90, 400, 1 | 8, 48);
        product(2, 12, 1, "赣南脐橙", 59.00, 330, 2 | 4, 27);
        product(1, 13, 2, "求购 手机屏幕", 500.00, 12, 0, 55);
        product(2, 12, 2, "求购 水果包装箱", 2.50, 8, 0, 11);
        product(4, 14, 2, "求购 打印机碳粉", 180.00, 5, 0, 38);
    }

    private void area(int id, int pid, String name) {
        Area a = new Area(); a.id = id; a.pid = pid; a.name = name; areas.put(id, a);
    }

    private void cat(int id, int pid, String name, String intro) {
        Cat c = new Cat(); c.id = id; c.pid = pid; c.name = name; c.intro = intro; c.thumbs = img("cat" + id); cats.put(id, c);
    }

    private void page(String name, String title, String text) { pages.put(name, new String[]{title, text}); }

    private String img(String name) { images.add(name + ".png"); return "/images/" + name + ".png"; }

    private Shop shop(String tel, String password, String name, String intro, String desc, int star, String location,
                      int province, int city, int country, String addr, boolean promo, String thumbs) {
        Shop s = new Shop();
        s.id = nextShop++; s.tel = tel; s.password = password; s.name = name; s.intro = intro; s.desc = desc;
        s.star = star; s.location = location; s.province = province; s.city = city; s.country = country;
        s.addr = addr; s.promo = promo; s.thumbs = thumbs != null ? thumbs : img("shop" + s.id);
        shops.put(s.id, s);
        return s;
    }

    private void product(int shopId, int typeid, int sord, String name, double price, int hits, int promotion, int day) {
        Product p = new Product();
        p.id = nextProduct++; p.shopId = shopId; p.typeid = typeid; p.sord = sord; p.name = name; p.price = price;
        p.hits = hits; p.promotion = promotion; p.gmtCreate = 1420070400L + day * 86400L; p.thumbs = img("product" + p.id);
        p.intro = name + "，" + shops.get(shopId).name + "出品。";
        p.desc = name + "：品质保证，欢迎咨询选购。";
        products.put(p.id, p);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port() : host);
            if (path.equals("/index.php")) {
                api(ex, base);
            } else if (path.startsWith("/images/") && images.contains(path.substring(8))) {
                send(ex, 200, "image/png", PNG);
            } else if (path.startsWith("/uploads/") && uploadBytes(path.substring(9)) != null) {
                String name = path.substring(9);
                send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg", uploadBytes(name));
            } else if (path.startsWith("/pages/") && path.endsWith(".html") && pageOf(path.substring(7, path.length() - 5)) != null) {
                String[] pg = pageOf(path.substring(7, path.length() - 5));
                send(ex, 200, HTML, html(pg[0], "<p>" + esc(pg[1]) + "</p>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, TEXT, "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, TEXT, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private synchronized byte[] uploadBytes(String name) { return uploads.get(name); }

    private synchronized String[] pageOf(String name) {
        if (name.startsWith("shop-")) {
            Shop s = shops.get(toInt(name.substring(5), -1));
            return s == null ? null : new String[]{s.name, s.name + "：" + s.desc};
        }
        return pages.get(name);
    }

    private void api(HttpExchange ex, String base) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String a = q.getOrDefault("a", "");
        boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
        if (post && !a.equals("upload")) q.putAll(form(new String(body, StandardCharsets.ISO_8859_1)));

        String sid = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
            for (String c : header.split(";"))
                if (c.trim().startsWith("PHPSESSID=")) sid = c.trim().substring(10);
        if (sid == null || sid.isEmpty()) {
            byte[] b = new byte[16];
            random.nextBytes(b);
            StringBuilder sb = new StringBuilder();
            for (byte x : b) sb.append(String.format("%02x", x));
            sid = sb.toString();
            ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + sid + "; Path=/");
        }

        Object out;
        synchronized (this) {
            out = dispatch(a, post, q, body, sid, base, ex.getRequestHeaders().getFirst("Content-Type"));
        }
        if (out instanceof Raw) send(ex, 200, ((Raw) out).type, ((Raw) out).text.getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, JSON, json(out).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            m.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------- the API

    private Object dispatch(String a, boolean post, Map<String, String> q, byte[] body, String sid, String base, String contentType) {
        Shop me = shops.get(sessions.get(sid));
        switch (a) {
            case "index": return index(base);
            case "product_type_single": {
                List<Object> list = new ArrayList<>();
                for (Cat c : children(toInt(q.get("pid"), 0)))
                    list.add(obj("id", c.id, "pid", c.pid, "name", c.name, "intro", c.intro,
                            "thumbs_url", url(base, c.thumbs), "sub_count", children(c.id).size()));
                return list;
            }
            case "area": {
                List<Object> list = new ArrayList<>();
                int pid = toInt(q.get("pid"), 0);
                for (Area ar : areas.values())
                    if (ar.pid == pid) list.add(obj("id", ar.id, "pid", ar.pid, "name", ar.name, "sub_count", subAreas(ar.id)));
                return list;
            }
            case "product_list": return obj("product_list", items(productList(q), base));
            case "product_detail": {
                Product p = products.get(toInt(q.get("id"), -1));
                if (p == null) return err("产品不存在");
                if ("1".equals(q.get("only_desc"))) return new Raw(HTML, html(p.name, "<div>" + esc(p.desc) + "</div>"));
                Shop s = shops.get(p.shopId);
                Cat c = cats.get(p.typeid);
                return obj("product", obj("id", p.id, "name", p.name, "price", price(p.price), "thumbs_url", url(base, p.thumbs),
                        "typename", c == null ? "" : c.name, "hits", p.hits, "intro", p.intro, "shopname", s.name, "shoptel", s.tel));
            }
            case "shop_list": {
                int district = toInt(q.get("districtid"), 0);
                List<Shop> found = new ArrayList<>();
                for (Shop s : shops.values())
                    if (district == 0 || s.province == district || s.city == district || s.country == district) found.add(s);
                List<Object> promos = new ArrayList<>(), list = new ArrayList<>();
                for (Shop s : shops.values())
                    if (s.promo) promos.add(obj("id", s.id, "name", s.name, "thumbs_url", url(base, s.thumbs)));
                for (Shop s : page(found, toInt(q.get("p"), 1), SHOP_PAGE)) list.add(shopItem(s, base));
                return obj("promotion_shops", promos, "list", list);
            }
            case "near_shops": return nearShops(q.get("location"), base);
            case "shop_detail": {
                Shop s = shops.get(toInt(q.get("id"), -1));
                if (s == null) return err("店铺不存在");
                Map<String, Object> out = obj("info", obj("thumbs_url", url(base, s.thumbs), "name", s.name, "intro", s.intro,
                        "star", s.star, "location", s.location, "site_url", base + "/pages/shop-" + s.id + ".html", "tel", s.tel,
                        "province", areaName(s.province), "city", areaName(s.city), "country", areaName(s.country), "addr", s.addr),
                        "product_s_list", items(shopProducts(s, 1), base), "product_d_list", items(shopProducts(s, 2), base));
                if (me == s)
                    out.put("session_shop", obj("id", s.id, "name", s.name, "thumbs_url", url(base, s.thumbs), "addr", s.addr,
                            "intro", s.intro, "desc", s.desc, "province", areaName(s.province), "city", areaName(s.city),
                            "country", areaName(s.country)));
                return out;
            }
            case "logined": return new Raw(TEXT, me == null ? "" : String.valueOf(me.id));
            case "login": {
                String tel = q.getOrDefault("username", ""), pw = q.get("password");
                for (Shop s : shops.values())
                    if (!tel.isEmpty() && tel.equals(s.tel) && s.password != null && s.password.equals(pw)) {
                        sessions.put(sid, s.id);
                        return ok();
                    }
                return err("手机号或密码错误");
            }
            case "register": {
                String missing = missing(q, "tel", "password", "name", "thumbs_url", "province", "city", "country", "addr", "intro", "desc");
                if (missing != null) return err("请填写" + missing);
                for (Shop s : shops.values()) if (q.get("tel").equals(s.tel)) return err("该手机号已注册");
                if (!areasOk(q)) return err("请选择正确的所在区域");
                shop(q.get("tel"), q.get("password"), q.get("name"), q.get("intro"), q.get("desc"), 0,
                        q.getOrDefault("location", ""), toInt(q.get("province"), 0), toInt(q.get("city"), 0),
                        toInt(q.get("country"), 0), q.get("addr"), false, q.get("thumbs_url"));
                return ok();
            }
            case "edit_my_shop": {
                if (me == null) return err("请先登录");
                String missing = missing(q, "name", "province", "city", "country", "addr", "intro", "desc");
                if (missing != null) return err("请填写" + missing);
                if (!areasOk(q)) return err("请选择正确的所在区域");
                me.name = q.get("name"); me.addr = q.get("addr"); me.intro = q.get("intro"); me.desc = q.get("desc");
                me.province = toInt(q.get("province"), 0); me.city = toInt(q.get("city"), 0); me.country = toInt(q.get("country"), 0);
                if (!blank(q.get("thumbs_url"))) me.thumbs = q.get("thumbs_url");
                if (!blank(q.get("location"))) me.location = q.get("location");
                return ok();
            }
            case "publish_product": {
                if (!post) {
                    List<Object> types = new ArrayList<>();
                    for (Cat c : cats.values()) if (children(c.id).isEmpty()) types.add(obj("id", c.id, "name", c.name));
                    return obj("product_type", types);
                }
                if (me == null) return err("请先登录");
                String missing = missing(q, "name", "thumbs_url", "price", "typeid", "intro", "desc", "sord");
                if (missing != null) return err("请填写" + missing);
                double price = toDouble(q.get("price"));
                if (!(price >= 0) || Double.isInfinite(price)) return err("价格不正确");
                if (!cats.containsKey(toInt(q.get("typeid"), -1))) return err("分类不存在");
                int sord = toInt(q.get("sord"), 0);
                if (sord != 1 && sord != 2) return err("请选择供应或求购");
                Product p = new Product();
                p.id = nextProduct++; p.shopId = me.id; p.typeid = toInt(q.get("typeid"), 0); p.sord = sord;
                p.name = q.get("name"); p.thumbs = q.get("thumbs_url"); p.price = price; p.intro = q.get("intro");
                p.desc = q.get("desc"); p.gmtCreate = System.currentTimeMillis() / 1000;
                products.put(p.id, p);
                return ok();
            }
            case "product_delete": {
                if (me == null) return obj("status", 0, "message", "请先登录");
                Product p = products.get(toInt(q.get("id"), -1));
                if (p == null || p.shopId != me.id) return obj("status", 0, "message", "产品不存在或不属于您的店铺");
                products.remove(p.id);
                return ok();
            }
            case "order": return order(q);
            case "order_list": {
                if (me == null) return err("请先登录");
                int status = toInt(q.get("status"), 0);
                List<Object> list = new ArrayList<>();
                List<Order> mine = new ArrayList<>(orders.values());
                Collections.reverse(mine);
                for (Order o : mine)
                    if (o.shopId == me.id && o.status == status)
                        list.add(obj("id", o.id, "sn", o.sn, "status", o.status, "thumbs_url", url(base, o.thumbs),
                                "product_id", o.productId, "product_name", o.productName, "price", price(o.price),
                                "counts", o.counts, "name", o.name, "tel", o.tel, "addr", o.addr, "desc", o.desc,
                                "remark", o.remark, "gmt_create", String.valueOf(o.gmtCreate)));
                return obj("list", list);
            }
            case "order_update": {
                Order o = orders.get(toInt(q.get("id"), -1));
                if (me == null) return err("请先登录");
                if (o == null || o.shopId != me.id) return err("订单不存在");
                if (blank(q.get("remark"))) return err("请填写处理备注");
                o.status = 1;
                o.remark = q.get("remark");
                return ok();
            }
            case "upload": {
                if (body.length == 0) return err("没有收到图片");
                String ext = body.length > 3 && (body[0] & 0xff) == 0x89 && body[1] == 'P' ? "png"
                        : body.length > 3 && body[0] == 'G' && body[1] == 'I' && body[2] == 'F' ? "gif"
                        : contentType != null && contentType.startsWith("image/png") ? "png" : "jpg";
                String name = (nextUpload++) + "." + ext;
                uploads.put(name, body);
                return obj("status", 1, "url", base + "/uploads/" + name);
            }
            default: return err("未知的操作：" + a);
        }
    }

    private Map<String, Object> index(String base) {
        Map<String, Object> promos = new LinkedHashMap<>();
        List<Product> newest = sorted(supply(), "gmt_create", false);
        for (int bit : new int[]{1, 2, 4, 8}) {
            List<Product> withBit = new ArrayList<>();
            for (Product p : newest) if ((p.promotion & bit) != 0 && withBit.size() < 3) withBit.add(p);
            promos.put("promotion_" + bit, items(withBit, base));
        }
        List<Object> flashes = new ArrayList<>(), shopList = new ArrayList<>();
        for (String[] f : flash) flashes.add(obj("img", url(base, f[0]), "url", base + "/pages/" + f[1] + ".html", "info", f[2]));
        for (Shop s : shops.values())
            if (s.promo)
                shopList.add(obj("id", s.id, "name", s.name, "province", areaName(s.province), "city", areaName(s.city),
                        "country", areaName(s.country), "addr", s.addr, "location", s.location, "thumbs_url", url(base, s.thumbs)));
        return obj("wxuser", obj("wxname", "微平台商户", "headerpic", base + "/images/header.png",
                        "about_url", base + "/pages/about.html", "contact_url", base + "/pages/contact.html"),
                "flash", flashes, "promotion_shops", shopList, "promotion_products_3", promos);
    }

    private List<Product> productList(Map<String, String> q) {
        int typeid = toInt(q.get("typeid"), 0);
        List<Product> found = new ArrayList<>();
        for (Product p : supply()) {
            Cat c = cats.get(p.typeid);
            if (typeid == 0 || p.typeid == typeid || (c != null && c.pid == typeid)) found.add(p);
        }
        String sort = q.getOrDefault("sort", "gmt_create");
        return page(sorted(found, sort, "asc".equalsIgnoreCase(q.get("method"))), toInt(q.get("p"), 1), PRODUCT_PAGE);
    }

    private Object nearShops(String location, String base) {
        String[] ll = location == null ? new String[0] : location.split(",");
        if (ll.length != 2 || Double.isNaN(toDouble(ll[0])) || Double.isNaN(toDouble(ll[1]))) return err("无法获取您的位置");
        double lat = toDouble(ll[0]), lon = toDouble(ll[1]);
        List<Shop> found = new ArrayList<>();
        Map<Shop, Double> dist = new HashMap<>();
        for (Shop s : shops.values()) {
            String[] sl = s.location == null ? new String[0] : s.location.split(",");
            if (sl.length != 2 || Double.isNaN(toDouble(sl[0])) || Double.isNaN(toDouble(sl[1]))) continue;
            dist.put(s, distance(lat, lon, toDouble(sl[1]), toDouble(sl[0])));
            found.add(s);
        }
        found.sort(Comparator.comparingDouble(dist::get));
        List<Object> list = new ArrayList<>();
        for (Shop s : found) list.add(shopItem(s, base));
        return obj("list", list);
    }

    private Object order(Map<String, String> q) {
        String missing = missing(q, "productid", "name", "tel", "counts", "province", "city", "country", "addr", "desc");
        if (missing != null) return err("请填写" + missing);
        Product p = products.get(toInt(q.get("productid"), -1));
        if (p == null) return err("产品不存在");
        int counts = toInt(q.get("counts"), 0);
        if (counts <= 0) return err("购买数量不正确");
        if (!areasOk(q)) return err("请选择正确的收货区域");
        Order o = new Order();
        o.id = nextOrder++; o.shopId = p.shopId; o.productId = p.id; o.productName = p.name; o.thumbs = p.thumbs;
        o.price = p.price; o.counts = counts; o.name = q.get("name"); o.tel = q.get("tel"); o.desc = q.get("desc");
        o.addr = areaName(toInt(q.get("province"), 0)) + areaName(toInt(q.get("city"), 0))
                + areaName(toInt(q.get("country"), 0)) + q.get("addr");
        o.gmtCreate = System.currentTimeMillis() / 1000;
        o.sn = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(o.gmtCreate * 1000)) + String.format("%04d", o.id);
        orders.put(o.id, o);
        return obj("status", 1, "message", "下单成功，订单号：" + o.sn);
    }

    // ---------------------------------------------------------------- store helpers

    private List<Cat> children(int pid) {
        List<Cat> list = new ArrayList<>();
        for (Cat c : cats.values()) if (c.pid == pid) list.add(c);
        return list;
    }

    private int subAreas(int pid) {
        int n = 0;
        for (Area a : areas.values()) if (a.pid == pid) n++;
        return n;
    }

    private String areaName(int id) { Area a = areas.get(id); return a == null ? "" : a.name; }

    private boolean areasOk(Map<String, String> q) {
        Area p = areas.get(toInt(q.get("province"), -1)), c = areas.get(toInt(q.get("city"), -1)),
                d = areas.get(toInt(q.get("country"), -1));
        return p != null && c != null && d != null && p.pid == 0 && c.pid == p.id && d.pid == c.id;
    }

    private List<Product> supply() {
        List<Product> list = new ArrayList<>();
        for (Product p : products.values()) if (p.sord == 1) list.add(p);
        return list;
    }

    private List<Product> shopProducts(Shop s, int sord) {
        List<Product> list = new ArrayList<>();
        for (Product p : products.values()) if (p.shopId == s.id && p.sord == sord) list.add(p);
        return sorted(list, "gmt_create", false);
    }

    private static List<Product> sorted(List<Product> list, String sort, boolean asc) {
        Comparator<Product> cmp = "price".equals(sort) ? Comparator.comparingDouble(p -> p.price)
                : "hits".equals(sort) ? Comparator.comparingInt(p -> p.hits) : Comparator.comparingLong(p -> p.gmtCreate);
        cmp = cmp.thenComparingInt(p -> p.id);
        List<Product> out = new ArrayList<>(list);
        out.sort(asc ? cmp : cmp.reversed());
        return out;
    }

    private static <T> List<T> page(List<T> list, int p, int size) {
        int from = (Math.max(p, 1) - 1) * size;
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private List<Object> items(List<Product> list, String base) {
        List<Object> out = new ArrayList<>();
        for (Product p : list)
            out.add(obj("id", p.id, "name", p.name, "price", price(p.price), "thumbs_url", url(base, p.thumbs), "promotion", p.promotion));
        return out;
    }

    private Map<String, Object> shopItem(Shop s, String base) {
        List<Product> supply = shopProducts(s, 1);
        return obj("id", s.id, "name", s.name, "intro", s.intro, "star", s.star, "location", s.location,
                "thumbs_url", url(base, s.thumbs), "tel", s.tel, "addr", s.addr,
                "product_list", items(supply.subList(0, Math.min(3, supply.size())), base));
    }

    // great-circle distance in metres
    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---------------------------------------------------------------- small helpers

    private static String url(String base, String s) { return s == null ? "" : s.startsWith("/") ? base + s : s; }

    private static String price(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static final Map<String, String> LABELS = new HashMap<>();
    static {
        String[] kv = {"tel", "手机号", "password", "密码", "name", "名称", "thumbs_url", "图片", "province", "省份", "city", "城市",
                "country", "区县", "addr", "详细地址", "intro", "简介", "desc", "描述", "price", "价格", "typeid", "分类",
                "sord", "供求类型", "productid", "产品", "counts", "数量"};
        for (int i = 0; i < kv.length; i += 2) LABELS.put(kv[i], kv[i + 1]);
    }

    // the label of the first blank field among names, or null when all are given
    private static String missing(Map<String, String> q, String... names) {
        for (String n : names) if (blank(q.get(n))) return LABELS.getOrDefault(n, n);
        return null;
    }

    private static int toInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    private static Map<String, Object> ok() { return obj("status", 1); }

    private static Map<String, Object> err(String message) { return obj("status", 0, "error", message); }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (v instanceof Collection) {
            sb.append('[');
            String sep = "";
            for (Object o : (Collection<?>) v) {
                sb.append(sep);
                write(sb, o);
                sep = ",";
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c == '\r') sb.append("\\r");
                else if (c == '\t') sb.append("\\t");
                else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    // a 16x16 solid-colour PNG, built by hand (signature, IHDR, IDAT, IEND)
    private static byte[] makePng() {
        int w = 16, h = 16;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int i = y * (1 + w * 3) + 1 + x * 3;
                raw[i] = (byte) 0xE8; raw[i + 1] = 0x5A; raw[i + 2] = 0x2B;
            }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buf = new byte[4096];
        int n = deflater.deflate(buf);
        deflater.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
