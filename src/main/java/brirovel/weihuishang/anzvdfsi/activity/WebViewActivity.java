/*
 * Shows a web page in a WebView with back, forward, stop, refresh and home buttons, starting from
 * the URL passed in the launching intent under BUNDLE_KEY_URL. The base activity's onCreate first
 * inflates the layout from layoutResID and shows the close and home header views. This onCreate
 * then looks up the views, configures the WebView and loads the home URL. The WebViewClient
 * toggles the progress bar and the stop/refresh pair as pages start and finish, and swaps in a
 * network-error view on lookup or connect failures. The WebChromeClient reports progress, asks the
 * user about geolocation, and runs file choosers whose result comes back through onActivityResult
 * via mUploadMessage.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.weihuishang.brirovel.R;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;

public class WebViewActivity extends WeiPingTaiActivity implements View.OnClickListener{
    /**
     * Intent extra key holding the first URL to load; onCreate reads it and the Home button
     * reloads it.
     */
    public static final String BUNDLE_KEY_URL = "BUNDLE_KEY_URL";
    private static final String TAG = "WebViewActivity";
    private ProgressBar mProgressBar;
    private WebView mWebView;
    private Animation mRotatingAnimation;
    /**
     * Pending WebView upload callback, set when a chooser opens and cleared once onActivityResult
     * hands it a result.
     */
    private ValueCallback<Uri> mUploadMessage;

    private ImageButton mWebviewBack;
    private ImageButton mWebviewForward;
    private ImageButton mWebviewRefresh;
    private ImageButton mWebviewHome;
    private ImageButton mWebviewStop;

    /**
     * URL from the launching intent, reused by the Home button.
     */
    private String mHomeUrl;
    private RelativeLayout mProgressBarContainer;
    private LinearLayout mNetWorkError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate has already set the content view from layoutResID, so the findViewById
        // calls below can find these views.
        super.onCreate(savedInstanceState);

        mWebviewBack = findViewById(R.id.webview_back);
        mWebviewForward = findViewById(R.id.webview_forward);
        mWebviewStop = findViewById(R.id.webview_stop);
        mWebviewRefresh = findViewById(R.id.webview_refresh);
        mWebviewHome = findViewById(R.id.webview_home);

        mWebviewBack.setOnClickListener(this);
        mWebviewForward.setOnClickListener(this);
        mWebviewStop.setOnClickListener(this);
        mWebviewRefresh.setOnClickListener(this);
        // The base onCreate's setMenus already attached a menu listener to the view with id
        // webview_home; this call replaces it, so Home clicks reach onClick here instead of
        // onMenuClick.
        mWebviewHome.setOnClickListener(this);

        mWebView = findViewById(R.id.webview_webview);
        mProgressBarContainer = findViewById(R.id.webview_progress_container);
        mProgressBar = findViewById(R.id.webview_progress);
        mNetWorkError = findViewById(R.id.layout_noNetwork);
        initWebView();
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        mWebView.setLongClickable(true);
        mWebView.setWebViewClient(webviewClient);
        mWebView.requestFocus();

        // Appends the application's version code and a fixed product token to the default user
        // agent, so version code 12 gives the default string followed by " SampleSoft.Inc/12
        // WeiPingTai/5.2.1".
        String ua = mWebView.getSettings().getUserAgentString() + " SampleSoft.Inc/" + WeiPingTaiApplication.getInstance().getVersionCode() + " WeiPingTai/5.2.1";
        mWebView.getSettings().setUserAgentString(ua);
        mWebView.setWebChromeClient(chromeClient);
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        // The launching intent must carry extras holding BUNDLE_KEY_URL; getExtras() returns null
        // otherwise and this line throws.
        mHomeUrl = getIntent().getExtras().getString(BUNDLE_KEY_URL);
        mWebView.loadUrl(mHomeUrl);

        mRotatingAnimation = AnimationUtils.loadAnimation(this, R.anim.rotating);
        mRotatingAnimation.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected int menusKeys() {
        // Bit flags 4 (close) | 2 (webview home) give 6, so the base setMenus shows those two
        // header views and hides the others present in the layout.
        return MENU_ID_CLOSE.key | MENU_ID_WEBVIEW_HOME.key;
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_webview;
    }

    /**
     * Turns on JavaScript, DOM storage, databases, an application cache in the files directory,
     * and geolocation with its database in the private "database" directory, so pages can keep
     * local state between visits.
     */
    private void initWebView() {
        final WebSettings settings = mWebView.getSettings();
        // A wide viewport with overview mode lays pages out at their declared width and zooms out
        // to fit the screen, while user zoom stays off.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);

        String cacheDirPath = getFilesDir().getAbsolutePath();
        settings.setAppCachePath(cacheDirPath);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setGeolocationEnabled(true);
        String dir = this.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();

        settings.setGeolocationDatabasePath(dir);
        settings.setDomStorageEnabled(true);
    }


    @Override
    public void onClick(View view) {
        if (view == mWebviewBack) {
            mWebView.goBack();
        } else if (view == mWebviewForward) {
            mWebView.goForward();
        } else if (view == mWebviewStop) {
            mWebView.stopLoading();
        } else if (view == mWebviewRefresh) {
            // Refresh and Home clear the error screen shown by onReceivedError and make the
            // WebView visible again before loading.
            mNetWorkError.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.reload();
        } else if (view == mWebviewHome) {
            mNetWorkError.setVisibility(View.GONE);
            mWebView.setVisibility(View.VISIBLE);
            mWebView.loadUrl(mHomeUrl);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for the file-chooser request are handled, and only while a callback is
        // waiting.
        if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            // Passes null when the chooser was cancelled or returned no intent, which tells the
            // WebView no file was picked; the callback is then dropped so it is answered only
            // once.
            mUploadMessage.onReceiveValue(data == null || resultCode != RESULT_OK ? null : data.getData());
            mUploadMessage = null;
        }
    }

    private WebChromeClient chromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // newProgress runs from 0 to 100.
            WebViewActivity.this.mProgressBar.setProgress(newProgress);
        }

        // Hidden file chooser callbacks, invoked by the WebView for <input type="file">
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            WebViewActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);
        }

        // Unlike the other two overloads, this one requests any content type rather than only
        // images.
        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            WebViewActivity.this.startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_RESULTCODE );
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            WebViewActivity.this.startActivityForResult( Intent.createChooser(i, "File Chooser"), WebViewActivity.FILECHOOSER_RESULTCODE );
        }

        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            // Both buttons invoke the callback with retain set to false, so the WebView does not
            // keep the decision beyond this request.
            new AlertDialog.Builder(WebViewActivity.this)
                    .setMessage(String.format("%s 请求获取您的位置", origin))
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }
    };

    /**
     * Request code shared by the chooser launches and the check in onActivityResult.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;

    private WebViewClient webviewClient = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Each page load restarts the bar from 0 and swaps refresh for stop until
            // onPageFinished swaps them back.
            mProgressBarContainer.setVisibility(View.VISIBLE);
            mProgressBar.setProgress(0);
            mWebviewStop.setVisibility(View.VISIBLE);
            mWebviewRefresh.setVisibility(View.GONE);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
            // Host lookup or connect failures replace the page with the no-network layout and step
            // back in history; other errors keep the default handling and only hide the progress
            // bar.
            if(ERROR_HOST_LOOKUP==errorCode||ERROR_CONNECT==errorCode){
                mNetWorkError.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                view.goBack();
            }else{
                super.onReceivedError(view, errorCode, description, failingUrl);
                mProgressBarContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links open the dialer with the number filled in; returning true keeps the
            // WebView from trying to load them itself.
            if(url.startsWith("tel:")){
                Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url));
                startActivity(intent);
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mProgressBarContainer.setVisibility(View.GONE);
            // The header title follows the loaded page's title.
            setActivityTitle(view.getTitle());
            mWebviewStop.setVisibility(View.GONE);
            mWebviewRefresh.setVisibility(View.VISIBLE);
        }
    };

  
}
