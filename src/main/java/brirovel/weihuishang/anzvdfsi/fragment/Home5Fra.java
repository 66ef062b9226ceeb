/*
 * Builds the "more" tab from merchant data cached in shared preferences. onCreate parses that JSON
 * once and keeps the about and contact URLs, avatar image URL and name. onCreateView shows the
 * avatar through Picasso and the name when present. onClick opens registration or login for a
 * result, or opens a web view for the about and contact URLs, with a tip when a URL is unset.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.weihuishang.brirovel.R;

import brirovel.weihuishang.anzvdfsi.activity.LoginActivity;
import brirovel.weihuishang.anzvdfsi.activity.RegisterActivity;
import brirovel.weihuishang.anzvdfsi.activity.WebViewActivity;
import brirovel.weihuishang.anzvdfsi.activity.WeiPingTaiActivity;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Home5Fra extends BaseFragment implements View.OnClickListener {
    public static String FRAGMENT_TAG = Home5Fra.class.getSimpleName();
    
    private ViewGroup more_register;
    private ViewGroup more_login;
    private ViewGroup more_aboutus;
    private ViewGroup more_contactus;
    private ViewGroup more_search;

    private ImageView more_avatar_img;
    private TextView more_avatar_txt;

    /**
     * Parsed from the stored preference with "{}" as default, so a missing preference gives an
     * empty object and all four fields end up null.
     */
    private JSONObject wxuser;
    private String mAboutusUrl;
    private String mContactusUrl;
    private String mAvatarImage;
    private String mAvatarTxt;

    /**
     * The preference is read only here, so later changes to it are not seen until the fragment is
     * created again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String wxuserStr = SharedPrefUtil.get(getApplicationContext(),
                "PREFS_KEY_SHANGHU", "{}");
        try {
            wxuser = new JSONObject(wxuserStr);
            // A missing key gives null, which the isBlank/isNotBlank checks later treat as unset.
            mAboutusUrl = wxuser.optString("about_url", null);
            mContactusUrl = wxuser.optString("contact_url", null);
            mAvatarImage = wxuser.optString("headerpic", null);
            mAvatarTxt = wxuser.optString("wxname", null);
        } catch (JSONException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setContentView(R.layout.index_5);

        more_register = getViewById(R.id.more_register);
        more_login = getViewById(R.id.more_login);
        more_aboutus = getViewById(R.id.more_aboutus);
        more_contactus = getViewById(R.id.more_contactus);
        more_search = getViewById(R.id.more_search);
        more_avatar_img = getViewById(R.id.more_avatar_img);
        more_avatar_txt = getViewById(R.id.more_avatar_txt);

        //onClick
        more_register.setOnClickListener(this);
        more_login.setOnClickListener(this);
        more_aboutus.setOnClickListener(this);
        more_contactus.setOnClickListener(this);
        more_search.setOnClickListener(this);
        
        // fit() waits for the view's measured size and scales the image to it, and centerCrop
        // fills that box and trims the overflow. The callback only logs the outcome.
        if (StringUtils.isNotBlank(mAvatarImage)) {
            Picasso.with(getApplicationContext())
                    .load(mAvatarImage)
                    .fit()
                    .centerCrop()
                    .into(more_avatar_img, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.i(TAG,
                                    "Picasso Success Loading Thumbnail - ");
                        }

                        @Override
                        public void onError() {
                            Log.i(TAG,
                                    "Picasso Error Loading Thumbnail Small - ");
                        }
                    });
        }
        if (StringUtils.isNotBlank(mAvatarTxt)) {
            more_avatar_txt.setText(mAvatarTxt);
        }
        return mContentView;
    }

    @Override
    public void onClick(View v) {
        if (v == more_register) {
            Intent i = new Intent(getApplicationContext(),
                    RegisterActivity.class);
            // Registration uses RegisterActivity's request code, while login uses 2, the same code
            // Home4Fra checks for login results.
            startActivityForResult(i, RegisterActivity.REQUEST_KEY_REG);
        } else if (v == more_login) {
            Intent i = new Intent(getApplicationContext(),
                    LoginActivity.class);
            startActivityForResult(i, 2);
        } else if (v == more_aboutus) {
            // isBlank treats null, empty and whitespace-only URLs alike as not set.
            if (StringUtils.isBlank(mAboutusUrl)) {
                showTips("商户尚未设置");
            } else {
                Intent i = new Intent(getApplicationContext(),
                        WebViewActivity.class);
                Bundle b = new Bundle();
                b.putString("BUNDLE_KEY_URL", mAboutusUrl);
                i.putExtras(b);
                startActivity(i);
            }
        } else if (v == more_contactus) {
            if (StringUtils.isBlank(mContactusUrl)) {
                showTips("商户尚未设置");
            } else {
                Intent i = new Intent(getApplicationContext(),
                        WebViewActivity.class);
                Bundle b = new Bundle();
                b.putString("BUNDLE_KEY_URL", mContactusUrl);
                i.putExtras(b);
                startActivity(i);
            }
        } else if (v == more_search) {
            
        }
    }

    @Override
    public int menusKeys() {
        // Returns the activity's MENU_ID_NONE key for this tab.
        return WeiPingTaiActivity.MENU_ID_NONE;
    }

    @Override
    protected String getFragmentTitle() {
        return "更多";
    }

}
