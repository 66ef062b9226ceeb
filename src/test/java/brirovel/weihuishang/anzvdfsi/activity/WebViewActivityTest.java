package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.weihuishang.brirovel.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class WebViewActivityTest extends PlatformTestCase {

    @Test
    public void loadsTheAddressAndItsButtonsDriveThePage() throws Exception {
        String home = mHost + "/pages/about.html", other = mHost + "/pages/contact.html";
        WebViewActivity a = open(WebViewActivity.class, new Intent(mApp, WebViewActivity.class).putExtra(WebViewActivity.BUNDLE_KEY_URL, home));
        WebView web = a.findViewById(R.id.webview_webview);
        ShadowWebView page = shadowOf(web);
        assertEquals(home, page.getLastLoadedUrl());
        page.pushEntryToHistory(home);
        web.loadUrl(other);
        page.pushEntryToHistory(other);
        a.findViewById(R.id.webview_back).performClick();
        assertEquals(1, page.getGoBackInvocations());
        a.findViewById(R.id.webview_forward).performClick();
        assertEquals(1, page.getGoForwardInvocations());
        a.findViewById(R.id.webview_refresh).performClick();
        assertEquals(1, page.getReloadInvocations());
        a.findViewById(R.id.webview_home).performClick();
        assertEquals(home, page.getLastLoadedUrl());
    }
}
