/*
 * Covers LoginActivity from three entry points: the my-shop tab's login mask, a direct launch with
 * invalid forms, and PublishActivity's login prompt. Robolectric does not route activity results
 * on its own. So once the login screen finishes, each test passes its result code and intent back
 * with receiveResult, and this is what lets the caller react to success or cancellation. logIn
 * fills the phone and password fields and taps the login button, and returnResult wraps the
 * hand-off.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.weihuishang.brirovel.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class LoginActivityTest extends PlatformTestCase {

    @Test
    public void loginFromMyShopTabShowsTheShop() throws Exception {
        IndexActivity index = open(IndexActivity.class, null);
        index.findViewById(R.id.index_tab_4).performClick();
        // The mask lives inside the fourth tab's fragment, so it is polled for until that fragment
        // exists and shows it.
        waitFor("the login mask", () -> index.findViewById(R.id.myshop_goto_login_mask) != null
                && index.findViewById(R.id.myshop_goto_login_mask).getVisibility() == View.VISIBLE);
        index.findViewById(R.id.myshop_goto_login).performClick();
        LoginActivity login = openStarted(index, LoginActivity.class);
        logIn(login, "13800000001", "123456");
        waitFor("login to finish", login::isFinishing);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // Hands the login result to the index screen, whose shop section then loads and hides the
        // mask.
        shadowOf(index).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        waitForText(index, R.id.shop_name, "华强北数码城");
        assertEquals(View.GONE, index.findViewById(R.id.myshop_goto_login_mask).getVisibility());
    }

    @Test
    public void badFormsAreRefused() throws Exception {
        LoginActivity login = open(LoginActivity.class, new Intent(mApp, LoginActivity.class));
        logIn(login, "", "123456");
        assertEquals("登录手机不能为空", ShadowToast.getTextOfLatestToast());
        logIn(login, "13800000001", "");
        assertEquals("登录密码不能为空", ShadowToast.getTextOfLatestToast());
        // Empty fields are rejected locally, without the loading dialog ever being shown.
        assertFalse(login.mLoadingDialog.isShowing());
        logIn(login, "13800000001", "654321");
        // A wrong password reaches the server, and its error arrives asynchronously as a toast.
        waitFor("the server's error", () -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // The logged-in query answers with an empty string, showing that the failed attempt left
        // no session.
        assertEquals("", api("a=logined"));
    }

    @Test
    public void publishRetriesOnlyAfterALogin() throws Exception {
        Intent intent = new Intent(mApp, PublishActivity.class).putExtra("BUNDLE_KEY_PUBLISH_TYPE", 1);
        PublishActivity publish = open(PublishActivity.class, intent);
        publish.gotoLogin(null);
        LoginActivity login = openStarted(publish, LoginActivity.class);
        // Closing the login screen without logging in returns a result that makes publishing
        // refuse with a toast.
        login.findViewById(R.id.activity_close).performClick();
        returnResult(publish, login);
        assertEquals("登录失败，不能发布产品", ShadowToast.getTextOfLatestToast());

        publish.gotoLogin(null);
        login = openStarted(publish, LoginActivity.class);
        logIn(login, "13800000001", "123456");
        waitFor("login to finish", login::isFinishing);
        returnResult(publish, login);
        // After a real login the publish screen retries, and its first form check fires because
        // the product name is still empty.
        assertEquals("好的的产品名称是成功的开始，请输入产品名称", ShadowToast.getTextOfLatestToast());
    }

    private static void logIn(LoginActivity login, String phone, String password) {
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_passwd)).setText(password);
        login.findViewById(R.id.login_do_login).performClick();
    }

    private static void returnResult(Activity to, Activity from) {
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
