/*
 * Drives ShopActivity for one shop id at a time and checks its address text, the names in its
 * product list before and after switching to demand, and the intents that its address, site and
 * image views start. It opens the screen with PlatformTestCase's open helper and waits for the
 * shop name before reading any view. Shops 3 and 4 cover the toasts for a shop with no demand
 * items and a shop with no coordinates.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class ShopActivityTest extends PlatformTestCase {

    @Test
    public void showsTheShopItsSupplyAndDemandAndItsLinks() throws Exception {
        ShopActivity a = shop(1, "华强北数码城");
        assertEquals("广东省深圳市福田区华强北路1号", text(a, R.id.shop_addr));
        // The supply list is shown first; the names are compared in adapter order, so a change in
        // sorting breaks this line.
        assertEquals("[硅胶手机壳, 华为 Mate 手机, 轻薄笔记本电脑, 小米 手机]", names(a));
        a.findViewById(R.id.shop_do_demand).performClick();
        assertEquals("[求购 手机屏幕]", names(a));
        a.findViewById(R.id.shop_addr).performClick();
        // The marker URL puts latitude before longitude; only its prefix is compared, so the query
        // parameters after it may vary.
        assertTrue(started(a).getStringExtra("BUNDLE_KEY_URL").startsWith("http://api.map.baidu.com/marker?location=22.547049,114.085947&"));
        a.findViewById(R.id.shop_site).performClick();
        assertEquals(mHost + "/pages/shop-1.html", started(a).getStringExtra("BUNDLE_KEY_URL"));
        a.findViewById(R.id.shop_image).performClick();
        assertEquals(mHost + "/images/shop1.png",
                started(a).getStringArrayListExtra("com.github.snowdream.android.apps.imageviewer.IMAGES").get(0));

        shop(3, "天河电器行").findViewById(R.id.shop_do_demand).performClick();
        assertEquals("商家没有发布求购信息", ShadowToast.getTextOfLatestToast());
        shop(4, "朝阳办公用品").findViewById(R.id.shop_addr).performClick();
        assertEquals("商户未设置地理坐标", ShadowToast.getTextOfLatestToast());
    }

    private ShopActivity shop(int id, String name) throws Exception {
        // The shop name is the sign that the shop's data has arrived, and every later assertion
        // reads views filled from that data.
        ShopActivity a = open(ShopActivity.class, new Intent(mApp, ShopActivity.class).putExtra(ShopActivity.BUNDLE_KEY_SHOP_ID, id));
        waitForText(a, R.id.shop_name, name);
        return a;
    }

    private static Intent started(ShopActivity a) {
        // getNextStartedActivity removes the intent it returns from Robolectric's queue, so each
        // click here is followed by exactly one call.
        return shadowOf(a).getNextStartedActivity();
    }

    private static String names(ShopActivity a) {
        ListView list = a.findViewById(R.id.shop_product_items);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows that are not JSONObjects, such as a header, are skipped, so the result lists
            // only the items' "name" fields.
            if (item instanceof JSONObject) names.add(((JSONObject) item).optString("name"));
        }
        return names.toString();
    }
}
