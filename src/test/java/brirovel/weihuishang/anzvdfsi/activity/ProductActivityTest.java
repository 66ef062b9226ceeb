package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.weihuishang.brirovel.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class ProductActivityTest extends PlatformTestCase {

    @Test
    public void showsTheProductAndLeadsToOrderDetailAndCall() throws Exception {
        ProductActivity a = product(101);
        waitForText(a, R.id.product_name, "华为 Mate 手机");
        assertEquals("3999.00", text(a, R.id.product_price));
        assertEquals("分类：手机通讯", text(a, R.id.product_sales));
        assertEquals("华强北数码城", text(a, R.id.product_shop_name));
        a.findViewById(R.id.product_buy).performClick();
        Intent order = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(101, new JSONObject(order.getStringExtra(OrderActivity.BUNDLE_KEY_ORDER_PRODUCT)).getInt("id"));
        a.findViewById(R.id.prouct_do_show_detail).performClick();
        WebViewActivity web = openStarted(a, WebViewActivity.class);
        String url = web.getIntent().getStringExtra(WebViewActivity.BUNDLE_KEY_URL);
        assertEquals(api("a=product_detail&id=101&only_desc=1"), api(url.substring(url.indexOf("a="))));
        a.findViewById(R.id.product_shop_tel).performClick();
        assertEquals("tel:13800000001", shadowOf(a).getNextStartedActivity().getDataString());

        ProductActivity noTel = product(110);
        waitForText(noTel, R.id.product_shop_name, "天河电器行");
        noTel.findViewById(R.id.product_shop_tel).performClick();
        assertEquals("商户没有设置电话号码", ShadowToast.getTextOfLatestToast());

        stopPlatformServer();
        ProductActivity unloaded = product(102);
        waitFor("the error", () -> "服务器错误".equals(ShadowToast.getTextOfLatestToast()));
        unloaded.findViewById(R.id.product_buy).performClick();
        assertEquals("请等待商品加载完成…", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(unloaded).getNextStartedActivity());
    }

    private ProductActivity product(int id) {
        return open(ProductActivity.class, new Intent(mApp, ProductActivity.class).putExtra(ProductActivity.BUNDLE_KEY_PRODUCT_ID, id));
    }
}
