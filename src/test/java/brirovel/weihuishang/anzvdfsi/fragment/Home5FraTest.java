/*
 * Checks the more tab of IndexActivity: it shows the merchant stored under PREFS_KEY_SHANGHU and
 * opens the about and contact pages, the login screen and the register screen. The first test
 * waits for the index answer to store the merchant before opening the tab. The second stops the
 * server and stores a merchant that has only a contact page, so the about button shows a toast.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import com.weihuishang.brirovel.R;

import org.junit.Test;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;
import brirovel.weihuishang.anzvdfsi.activity.IndexActivity;
import brirovel.weihuishang.anzvdfsi.activity.LoginActivity;
import brirovel.weihuishang.anzvdfsi.activity.RegisterActivity;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;

public class Home5FraTest extends PlatformTestCase {

    @Test
    public void showsTheMerchantAndOpensItsPagesAndAccounts() throws Exception {
        IndexActivity a = open(IndexActivity.class, null);
        // The tab reads the stored merchant, so the test waits until the index answer has been
        // saved.
        waitFor("the index", () -> SharedPrefUtil.get(mApp, "PREFS_KEY_SHANGHU", null) != null);
        a.findViewById(R.id.index_tab_5).performClick();
        waitForText(a, R.id.more_avatar_txt, "微平台商户");
        a.findViewById(R.id.more_aboutus).performClick();
        assertEquals(mHost + "/pages/about.html", shadowOf(a).getNextStartedActivity().getStringExtra("BUNDLE_KEY_URL"));
        a.findViewById(R.id.more_contactus).performClick();
        assertEquals(mHost + "/pages/contact.html", shadowOf(a).getNextStartedActivity().getStringExtra("BUNDLE_KEY_URL"));
        a.findViewById(R.id.more_register).performClick();
        // Both screens start for a result; Robolectric hands them back newest first, so login,
        // clicked last, is read before register.
        a.findViewById(R.id.more_login).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(RegisterActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void saysNotSetWithoutTheMerchantsPages() throws Exception {
        stopPlatformServer(); // no index: only this stored wxuser, which has no about page
        // Only contact_url is set, so the merchant has no about page.
        SharedPrefUtil.put(mApp, "PREFS_KEY_SHANGHU", "{\"wxname\":\"微平台商户\",\"contact_url\":\"" + mHost + "/pages/contact.html\"}");
        IndexActivity a = open(IndexActivity.class, null);
        a.findViewById(R.id.index_tab_5).performClick();
        waitForText(a, R.id.more_avatar_txt, "微平台商户");
        a.findViewById(R.id.more_aboutus).performClick();
        // With no about address, the button shows this toast instead of opening a page.
        assertEquals("商户尚未设置", getTextOfLatestToast());
    }
}
