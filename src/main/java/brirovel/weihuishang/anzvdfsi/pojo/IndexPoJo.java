/*
 * Plain holders whose public String fields mirror the keys of an index JSON payload: slideshow
 * flash items, shops, products and WeChat accounts. Every value, including ids, prices, counts and
 * timestamps, is kept as text, so readers must parse numbers themselves.
 */
package brirovel.weihuishang.anzvdfsi.pojo;

import java.util.ArrayList;

public class IndexPoJo {
    /**
     * One slideshow entry: an image, a link URL, and sort and position values.
     */
    public static final class Flash {
        public String id;
        public String img;
        public String url;
        public String gmt_create;
        public String gmt_modified;
        public String token;
        public String info;
        public String sort;
        public String position;
    }

    /**
     * Shop record with contact, address and location fields. location is a single string.
     */
    public static final class Shop {
        public String id;
        public String token;
        public String ip;
        public String name;
        public String password;
        public String thumbs_url;
        public String geohash;
        public String location;
        public String tel;
        public String province;
        public String city;
        public String country;
        public String addr;
        public String gmt_create;
        public String gmt_modified;
        public String site_url;
        public String desc;
        public String star;
        public String sort;
        public String promotion;
        public String is_frontend;
        public String intro;
    }

    /**
     * Product record. sord and sort are separate keys, and ParamsUtil also posts a "sord" field.
     */
    public static final class Product {
        public String id;
        public String token;
        public String ip;
        public String name;
        public String hits;
        public String gmt_create;
        public String gmt_modified;
        public String typeid;
        public String price;
        public String desc;
        public String intro;
        public String sord;
        public String promotion;
        public String shopid;
        public String status;
        public String sort;
        public String tel;
        public String thumbs_url;
        public String is_frontend;
    }

    public static final class Wechat {
        public String id;
        public String token;
        public String auto_get_openid_selfform;
        public String wxname;
        public String wxid;
        public String weixin;
        public String uid;
        public String app_id;
        public String app_secret;
        public String province;
        public String city;
        public String desc;
        public String headerpic;
        public String createtime;
        public String status;
        public String qrcode;
    }

    /**
     * The lists are final and set to null, so ordinary Java code can never assign them. Any value
     * they hold has to be set through reflection.
     */
    public final ArrayList<Flash> flashList = null;
    public final ArrayList<Shop> shopList = null;
    public final ArrayList<Product> promotionProducts2 = null;
}
