/*
 * Checks the fields ProductActivity binds for product 101 and where its buttons lead. The buy
 * button opens OrderActivity with the product JSON, the detail button opens WebViewActivity, and
 * the phone button opens a tel: intent, or shows a toast for a shop without a phone. product opens
 * a product by id and waits until its name is shown.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.content.Intent;

import com.weihuishang.brirovel.R;

import org.json.JSONObject;
import org.junit.Test;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class ProductActivityTest extends PlatformTestCase {

    @Test
    public void showsTheProductAndLeadsToOrderDescriptionAndCall() throws Exception {
        ProductActivity a = product(101, "华为 Mate 手机");
        assertEquals("3999.00 分类：手机通讯 华强北数码城", text(a, R.id.product_price) + " " + text(a, R.id.product_sales)
                + " " + text(a, R.id.product_shop_name));
        a.findViewById(R.id.product_buy).performClick();
        OrderActivity order = openStarted(a, OrderActivity.class);
        assertEquals(101, new JSONObject(order.getIntent().getStringExtra(OrderActivity.BUNDLE_KEY_ORDER_PRODUCT)).getInt("id"));
        a.findViewById(R.id.prouct_do_show_detail).performClick();
        String url = openStarted(a, WebViewActivity.class).getIntent().getStringExtra(WebViewActivity.BUNDLE_KEY_URL);
        // Only the query from a= onwards is compared, so the page's URL must ask the server for
        // the same description-only answer as a direct call.
        assertEquals(api("a=product_detail&id=101&only_desc=1"), api(url.substring(url.indexOf("a="))));
        a.findViewById(R.id.product_shop_tel).performClick();
        assertEquals("tel:13800000001", shadowOf(a).getNextStartedActivity().getDataString());

        product(110, "智能电饭煲").findViewById(R.id.product_shop_tel).performClick(); // 天河电器行 has no phone
        assertEquals("商户没有设置电话号码", getTextOfLatestToast());
    }

    private ProductActivity product(int id, String name) throws Exception {
        ProductActivity a = open(ProductActivity.class, new Intent(mApp, ProductActivity.class).putExtra("BUNDLE_KEY_PRODUCT_ID", id));
        waitForText(a, R.id.product_name, name);
        return a;
    }
}
