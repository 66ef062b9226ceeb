/*
 * Takes the my-shop tab from logged out to logged in: the login mask shows, the login screen is
 * filled in and submitted, and its result is passed back to IndexActivity, which then loads shop
 * 1. One supply product is deleted through its row button, and the shop_detail answer is checked
 * to no longer list it. The demand switch then shows the shop's single demand item. name reads a
 * row's "name" field and throws if the row has no such field.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weihuishang.brirovel.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;
import brirovel.weihuishang.anzvdfsi.activity.IndexActivity;
import brirovel.weihuishang.anzvdfsi.activity.LoginActivity;

public class Home4FraTest extends PlatformTestCase {

    private static String name(ListView list, int position) throws Exception {
        return ((JSONObject) list.getAdapter().getItem(position)).getString("name");
    }

    @Test
    public void logsInShowsTheShopsProductsAndDeletesOne() throws Exception {
        IndexActivity index = open(IndexActivity.class, null);
        index.findViewById(R.id.index_tab_4).performClick();
        idle();
        View mask = index.findViewById(R.id.myshop_goto_login_mask);
        // The mask shows only after the tab has settled, so the test waits for it rather than
        // checking at once.
        waitFor("the login mask", () -> mask.getVisibility() == View.VISIBLE);
        index.findViewById(R.id.myshop_goto_login).performClick();
        LoginActivity login = openStarted(index, LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_passwd)).setText("123456");
        // doLogin is called directly with a null view instead of clicking a button.
        login.doLogin(null);
        waitFor("the login", login::isFinishing);
        // Robolectric does not deliver the login result itself, so it is passed to the index by
        // hand, keyed by the login's launching intent.
        shadowOf(index).receiveResult(login.getIntent(), Activity.RESULT_OK, shadowOf(login).getResultIntent());
        waitForText(index, R.id.shop_name, "华强北数码城");
        assertEquals(View.GONE, mask.getVisibility());

        ListView list = index.findViewById(R.id.shop_product_items);
        assertEquals(5, list.getAdapter().getCount()); // the header and 4 supply products
        assertEquals("硅胶手机壳", name(list, 1));
        list.getAdapter().getView(1, null, list).findViewById(R.id.product_del).performClick();
        waitFor("the deletion", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The row leaves the adapter at once: 5 rows become 4.
        assertEquals(4, list.getAdapter().getCount());
        assertFalse(api("a=shop_detail&id=1").contains("硅胶手机壳"));

        index.findViewById(R.id.shop_do_demand).performClick();
        // The header plus one demand item.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("求购 手机屏幕", name(list, 1));
    }
}
