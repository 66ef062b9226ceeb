/*
 * Checks WebViewActivity against Robolectric's ShadowWebView, which records loads and navigation
 * calls rather than rendering pages. The first test loads the address from the intent extra and
 * counts the back, forward, refresh and home clicks. The second test drives the chrome client's
 * geolocation prompt and file chooser and the web client's error path. Callback values go into
 * one-element arrays, since lambdas can only capture effectively final locals.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.weihuishang.brirovel.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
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
        // Both pages are pushed onto the shadow's history explicitly, so back and forward have
        // entries to move between.
        page.pushEntryToHistory(home);
        web.loadUrl(other);
        page.pushEntryToHistory(other);
        a.findViewById(R.id.webview_back).performClick();
        // The counters show only that each button called the WebView's method; the assertions do
        // not check which URL is showing.
        assertEquals(1, page.getGoBackInvocations());
        a.findViewById(R.id.webview_forward).performClick();
        assertEquals(1, page.getGoForwardInvocations());
        a.findViewById(R.id.webview_refresh).performClick();
        assertEquals(1, page.getReloadInvocations());
        a.findViewById(R.id.webview_home).performClick();
        // Home loads the intent's address again, so the last loaded URL goes back from the contact
        // page to home.
        assertEquals(home, page.getLastLoadedUrl());
    }

    @Test
    public void pageRequestsWaitForTheUserAndAFailedPageComesBackOnRefresh() throws Exception {
        String home = mHost + "/pages/about.html";
        WebViewActivity a = open(WebViewActivity.class, new Intent(mApp, WebViewActivity.class).putExtra(WebViewActivity.BUNDLE_KEY_URL, home));
        WebView web = a.findViewById(R.id.webview_webview);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Boolean[] allowed = {null};
        // The prompt waits for the user: the callback has not run yet and only runs once a dialog
        // button is pressed.
        chrome.onGeolocationPermissionsShowPrompt(mHost, (origin, allow, retain) -> allowed[0] = allow);
        assertNull(allowed[0]);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // idle() runs before the check, so work posted by the click has finished.
        idle();
        // The negative button denies the request, so the callback receives allow = false.
        assertEquals(Boolean.FALSE, allowed[0]);

        Uri[] chosen = {null};
        // openFileChooser is not a public WebChromeClient method, so it is looked up by reflection
        // on the concrete client; the picked file comes back through the activity result below.
        chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, (ValueCallback<Uri>) uri -> chosen[0] = uri);
        Uri file = Uri.parse("content://media/external/images/1");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, chosen[0]);

        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a failed load hides the WebView.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", home);
        assertEquals(View.GONE, web.getVisibility());
        // Refresh after a failure shows the WebView again and hides the no-network layout.
        a.findViewById(R.id.webview_refresh).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_noNetwork).getVisibility());
    }
}
