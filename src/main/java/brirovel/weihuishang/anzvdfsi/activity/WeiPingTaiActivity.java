/*
 * Base activity for the app's screens. Its onCreate hides the SmartBar where present, inflates the
 * layout named by the subclass's layoutResID and looks up the shared header views. It then shows
 * or hides the header menu views chosen by the bit flags from menusKeys and prepares a reusable
 * loading dialog. Clicks on shown menu views go to onMenuClick, which subclasses may extend.
 * onResume shows a network-settings button when the device is offline, unless
 * needCheckNetworkStatus returns false. The remaining helpers show dialogs and toasts, unpack
 * results from image, login and area pickers, or open a product page.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.weihuishang.brirovel.R;

import in.mobilelin.smartbar.SmartBarUtils;

import java.io.File;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;

import org.json.JSONException;
import org.json.JSONObject;

public abstract  class WeiPingTaiActivity extends FragmentActivity {
    private static final String TAG = WeiPingTaiActivity.class.getSimpleName();

    public static final int MENU_ID_NONE = 0;

    // Menu keys are bit flags, combined by menusKeys()
    public static final MenuKey MENU_ID_UCENTER = new MenuKey(1 << 0, R.id.activity_ucenter);

    /**
     * Each key uses its own bit, so any set of menus fits in one int; for example 1 << 1 is 2.
     */
    public static final MenuKey MENU_ID_WEBVIEW_HOME = new MenuKey(1 << 1, R.id.webview_home);

    public static final MenuKey MENU_ID_CLOSE = new MenuKey(1 << 2, R.id.activity_close);

    public static final MenuKey MENU_ID_AREA = new MenuKey(1 << 3, R.id.product_area_wrapper);

    public static final MenuKey MENU_ID_UPLOAD = new MenuKey(1 << 4, R.id.activity_upload);

    public static final MenuKey MENU_ID_NEARBY_SHOP = new MenuKey(1 << 5, R.id.nearby_shop_wrapper);

    public static final MenuKey MENU_ID_SHOP_DISTRICT = new MenuKey(1 << 6, R.id.shop_district_selector);

    private static final String DEF_PROGRESS_MESSAGE = "数据加载中...";

    /**
     * Flags returned by menusKeys during onCreate.
     */
    private int mMenusKeys;

    /**
     * Created once in onCreate and reused by showProgressDialog and hideProgressDialog.
     */
    protected ProgressDialog mLoadingDialog;

    /**
     * Header views looked up in onCreate; each is null when the subclass layout lacks it.
     */
    protected LinearLayout mProductAreaWrapper;

    protected TextView mProductArea;

    protected TextView mActivityTitle;

    public interface OnMenuClickListener {
        void onMenuClick(MenuKey menuKey);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Hide the SmartBar on devices that have one
        if (SmartBarUtils.hasSmartBar()) {
            // requestWindowFeature has to run before any content is added, hence before
            // setContentView below.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            SmartBarUtils.hide(this, getWindow());
        }
        super.onCreate(savedInstanceState);

        // The subclass's layout must be set before the header lookups and setMenus below can find
        // any views.
        setContentView(layoutResID());


        mProductAreaWrapper = getViewById(R.id.product_area_wrapper);
        mProductArea = getViewById(R.id.product_area);
        mActivityTitle = getViewById(R.id.activity_title);

        mMenusKeys = menusKeys();
        setMenus(mMenusKeys);

        mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.setMessage(DEF_PROGRESS_MESSAGE);

    }

    protected abstract int layoutResID();

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so the button tracks connectivity each time the screen returns to
        // the front; layouts without the button are skipped.
        if(needCheckNetworkStatus()){
            final Button btn = getViewById(R.id.activity_header_network_setting);
            if(null != btn){
                if (!WeiPingTaiApplication.getInstance().isNetworkAvailable(getApplicationContext())) {
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(getApplicationContext(),NoConnectionActivity.class);
                            startActivity(i);
                        }
                    });
                }else{
                    btn.setVisibility(View.GONE);
                }
            }
        }
    }

    public View getMenu(MenuKey menuKey) {
        return getViewById(menuKey.getViewId());
    }

    public void setMenus(int menusKeys) {
        // Every known key is checked, and keys whose view the current layout lacks are skipped.
        // With menusKeys 6, the close (4) and webview home (2) views are shown and the rest
        // hidden.
        MenuKey [] menuKeyArr = {MENU_ID_UCENTER, MENU_ID_WEBVIEW_HOME, MENU_ID_CLOSE, MENU_ID_AREA, MENU_ID_UPLOAD, MENU_ID_NEARBY_SHOP, MENU_ID_SHOP_DISTRICT};

        for(final MenuKey menuKey : menuKeyArr) {
            if(getViewById(menuKey.viewId) == null) continue;
            if((menuKey.key & menusKeys) != 0) {
                getViewById(menuKey.viewId).setVisibility(View.VISIBLE);
                // AdapterView throws if given a click listener, so those views are only made
                // visible.
                if(!(getViewById(menuKey.viewId) instanceof AdapterView)) {
                    getViewById(menuKey.viewId).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onMenuClick(v, menuKey);
                        }
                    });
                }
            }else {
                getViewById(menuKey.viewId).setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    protected void setActivityTitle(String title){
        // Requires the layout to contain activity_title; mActivityTitle is null otherwise.
        mActivityTitle.setText(title);
    }

    public void showProgressDialog(){
        showProgressDialog(DEF_PROGRESS_MESSAGE);
    }

    public void showProgressDialog(String message){
        // A null message keeps whatever message the dialog already has, and the isShowing check
        // avoids showing it twice.
        if(message != null){
            mLoadingDialog.setMessage(message);
        }
        if(!mLoadingDialog.isShowing()){
            mLoadingDialog.show();
        }
    }

    public void hideProgressDialog(){
        if(mLoadingDialog.isShowing()){
            // Resetting to the default means a later showProgressDialog(null) shows the default
            // text rather than the last custom one.
            mLoadingDialog.setMessage(DEF_PROGRESS_MESSAGE);
            mLoadingDialog.cancel();
        }
    }

    public void showAlertDialog(String title, String message){
        // A null title falls back to a default. Button labels come from overridable getters, and
        // clicks go to hooks that do nothing unless a subclass overrides them.
        title = title == null ? "提示" : title;
        AlertDialog dialog=new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getAlertDialogPositiveButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAlertDialogPositiveButtonClick(dialog, which);
                    }
                })
                .setNegativeButton(getAlertDialogNegativeButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onAlertDialogNegativeButtonClick(dialog, which);
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create();
        dialog.show();
    }

    protected String getAlertDialogPositiveButtonText(){
        return getResources().getString(android.R.string.yes);
    }

    protected String getAlertDialogNegativeButtonText(){
        return getResources().getString(android.R.string.no);
    }

    protected void showTips(String msg){
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    protected void onAlertDialogPositiveButtonClick(DialogInterface dialog, int which){}

    protected void onAlertDialogNegativeButtonClick(DialogInterface dialog, int which){}

    protected int menusKeys() {
        return MENU_ID_NONE;
    }

    protected void onMenuClick(View v, final MenuKey menuKey) {
        // Matches by view id: close finishes the activity, the user-center entry opens
        // LoginActivity with request code 2, and other menus do nothing here.
        if(v.getId() == MENU_ID_CLOSE.viewId) {
            finish();
        }else if(v.getId() == MENU_ID_UCENTER.viewId) {
            Intent i = new Intent(this,LoginActivity.class);
            startActivityForResult(i, 2);
        }
    }


    protected <VT extends View> VT getViewById(@IdRes int id){
       // Searches the whole window decor view and returns null when the id is absent; the
       // unchecked cast means a wrong target type fails with ClassCastException at the caller.
       return (VT)(getWindow().getDecorView().findViewById(id));
    }



    /**
     * Pairs a single-bit flag with the id of the header view it controls; setMenus and onMenuClick
     * read the fields directly.
     */
    public static final class MenuKey {
        @IdRes
        int viewId;
        int key;

        private MenuKey(){
        }

        public MenuKey(int key, @IdRes int id) {
            this.key = key;
            this.viewId = id;
        }

        public int getKey() {
            return this.key;
        }

        public int getViewId() {
            return this.viewId;
        }
    }

    protected void handleImageChooser(Context context, Intent data, final ImageView imageview){
        // data must be non-null. The result has to carry both a temporary server URL and a
        // thumbnail array of at least two entries, the second of which is the local file shown.
        final Bundle bundle = data.getExtras();

        if(bundle != null && bundle.getString("BUNDLE_KEY_THUMBNAIL_SERVER_TMP_URL") != null
                && bundle.getCharSequenceArray("BUNDLE_KEY_THUMBNAILS") != null) {
            final CharSequence[] urls = bundle.getCharSequenceArray("BUNDLE_KEY_THUMBNAILS");

            imageview.setVisibility(View.VISIBLE);
            Picasso.with(context).load(Uri.fromFile(new File(urls[1].toString()))).fit().centerCrop().into(imageview, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                    // The server URL becomes the ImageView's tag only after the thumbnail loads,
                    // so callers can read it back from the view.
                    imageview.setTag(bundle.getString("BUNDLE_KEY_THUMBNAIL_SERVER_TMP_URL"));
                    Log.i(TAG, "Picasso Success Loading Thumbnail - " + urls[1].toString());
                }

                @Override
                public void onError() {
                    Log.i(TAG, "Picasso Error Loading Thumbnail Small - " + urls[1].toString());
                }
            });
        }else {
            Toast.makeText(getApplicationContext(), "图片上传失败，请重新上传", Toast.LENGTH_SHORT).show();
        }
    }

    protected void handleLoginResult(Intent data, LoginActivity.CallBack callback){
        final Bundle bundle = data.getExtras();
        // getBoolean returns false for a missing key, so a result without the flag reports a
        // failed login; a null callback is ignored either way.
        if(bundle != null && bundle.getBoolean("BUNDLE_KEY_LOGIN") == Boolean.TRUE){
            if(callback != null){
                callback.loginSucceeded();
            }
        }else{
            if(callback != null){
                callback.loginFailed();
            }
        }
    }

    protected void handleAreaActivityResult(Intent data, TextView reg_shop_area_txt){
        final Bundle bundle = data.getExtras();
        if(bundle != null && bundle.containsKey("BUNDLE_KEY_SELECTED_AREA_STACK") &&
                bundle.getCharSequenceArray("BUNDLE_KEY_SELECTED_AREA_STACK") != null){
            final CharSequence[] areas = bundle.getCharSequenceArray("BUNDLE_KEY_SELECTED_AREA_STACK");
            // At least three area levels are required; shorter stacks count as nothing selected.
            if (areas.length == 0 || areas.length < 3) {
                showTips("未选择任何区域");
            } else {
                reg_shop_area_txt.setText(bundle.getString("BUNDLE_KEY_SELECTED_AREA_STRING"));
                // The whole area stack is kept as the TextView's tag for later reading.
                reg_shop_area_txt.setTag(areas);
            }
        }else{
            showTips("未选择任何区域");
        }

    }

    /**
     * Subclasses return false to skip the offline check in onResume.
     */
    protected boolean needCheckNetworkStatus(){
        return true;
    }


    public void gotoProductDetail(JSONObject obj) {
        try {
            Bundle bundle = new Bundle();

            // A null object or one without an id throws inside the try, so both cases end in the
            // same log entry and tip. A non-integer id from getInt ends there too.
            if (obj != null && obj.has("id")) {
                bundle.putInt("BUNDLE_KEY_PRODUCT_ID", obj.getInt("id"));

                Intent i = new Intent(getApplicationContext(), ProductActivity.class);
                i.putExtras(bundle);
                startActivity(i);
                return;
            }else {
                throw new JSONException("object is null or has no id ");
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
            showTips("无法获取产品 id");
        }
    }
}
