/*
 * Reuses the registration screen to edit a shop. onCreate hides the user-info section, shows the
 * shop image view, parses the shop JSON passed as a string extra and prefills the fields, or shows
 * a login tip when there is none. submitRegisterRequest checks the fields in order into mParams,
 * stopping at the first failure, and then asks for confirmation. succeed records success, and
 * finish returns it to the caller. getPostUrl points the inherited submit flow at the edit
 * endpoint.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.weihuishang.brirovel.R;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopEditActivity extends RegisterActivity {
    private static final String TAG = ShopEditActivity.class.getSimpleName();
    public static final String BUNDLE_KEY_SHOP_INFO = "BUNDLE_KEY_SHOP_INFO";
    /**
     * Stays null when the extra is missing, blank or not valid JSON; that null case triggers the
     * login tip.
     */
    private JSONObject shopInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("编辑我的店铺");

        (getViewById(R.id.reg_userinfo)).setVisibility(View.GONE);
        reg_shop_image.setVisibility(View.VISIBLE);


        if (getIntent() != null && getIntent().getExtras() != null
                && StringUtils.isNotBlank(getIntent().getExtras().getString(BUNDLE_KEY_SHOP_INFO))) {
            try {
                shopInfo =  new JSONObject(getIntent().getExtras().getString(BUNDLE_KEY_SHOP_INFO));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (shopInfo == null) {
            showTips("您还没有登录，请登录之后在进行操作");
        } else {
            try {
                // A missing key stops the prefill there, leaving the later fields unfilled.
                reg_shop_name.setText(shopInfo.getString("name"));
                // Loads asynchronously; both callbacks only log, so a failed image leaves the view
                // as it was.
                Picasso.with(this).load(shopInfo.getString("thumbs_url")).fit().centerCrop().into(reg_shop_image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Picasso Success Loading Thumbnail - ");
                    }

                    @Override
                    public void onError() {
                        Log.i(TAG, "Picasso Error Loading Thumbnail Small - ");
                    }
                });
                reg_shop_addr.setText(shopInfo.getString("addr"));
                reg_shop_intro.setText(shopInfo.getString("intro"));
                reg_shop_desc.setText(shopInfo.getString("desc"));

                reg_shop_area_txt.setText(String.format("%s %s %s", shopInfo.getString("province"), shopInfo.getString("city"), shopInfo.getString("country")));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        // The button label is changed whether or not the prefill worked.
        reg_do_reg.setText("修改店铺信息");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Request code 7, for callers that start this screen for a result.
     */
    public static final int REQUEST_KEY_SHOP_EDIT = 7;


    @Override
    public void finish() {
        // The result is always RESULT_OK; the boolean, stored under the same key as the incoming
        // shop JSON, tells the caller whether the edit succeeded.
        final Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_SHOP_INFO, mIsSucceed);
        this.getIntent().putExtras(bundle);
        this.setResult(RESULT_OK, getIntent());
        super.finish();
    }


    @Override
    public void submitRegisterRequest(final View view) {
        mParams.setIsBee("true");
        // Location is sent only when the inherited location string is not blank; otherwise mParams
        // keeps its prior value.
        if (StringUtils.isNotBlank(mLocationLatLonStr)) {
            mParams.setLocation(mLocationLatLonStr);
        }

        if (StringUtils.isEmpty(reg_shop_name.getText().toString())) {
            showTips("创意的店名是成功的开始，请输入店名！");
            return;
        } else {
            mParams.setName(reg_shop_name.getText().toString());
        }

        // The image URL is taken only from a non-empty tag on the image view.
        if (reg_shop_image != null && reg_shop_image.getTag() != null && StringUtils.isNotEmpty(reg_shop_image.getTag().toString())) {
            mParams.setThumbsUrl(reg_shop_image.getTag().toString());
        }


        // Three area entries are needed, each JSON text with an "id"; fewer entries or a bad entry
        // throws, and the catch shows the same tip and stops.
        if (mAreas == null || mAreas.length == 0) {
            showTips("请选择店铺所在区域！");
            return;

        } else {
            try {
                mParams.setProvince(new JSONObject(mAreas[0].toString()).getString("id"));
                mParams.setCity(new JSONObject(mAreas[1].toString()).getString("id"));
                mParams.setCountry(new JSONObject(mAreas[2].toString()).getString("id"));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                showTips("请选择店铺所在区域！");
                return;
            }
        }


        if (StringUtils.isEmpty(reg_shop_addr.getText().toString())) {
            showTips("请补充详细地址（不需要填省市区）！");
            return;
        } else {
            mParams.setAddr(reg_shop_addr.getText().toString());
        }

        if (StringUtils.isEmpty(reg_shop_intro.getText().toString())) {
            showTips("请用一句话推广您的店铺！");
            return;
        } else {
            mParams.setIntro(reg_shop_intro.getText().toString());
        }

        if (StringUtils.isEmpty(reg_shop_desc.getText().toString())) {
            showTips("请说明您的主营业务！");
            return;
        } else {
            mParams.setDesc(reg_shop_desc.getText().toString());
        }

        // The checks end with a confirmation dialog rather than a request.
        showAlertDialog("提示", "确认编辑店铺信息吗？");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Set only by succeed and read by finish, so backing out before a successful submit returns
     * false.
     */
    private boolean mIsSucceed = Boolean.FALSE;

    @Override
    protected void succeed() {
        super.succeed();
        mIsSucceed = Boolean.TRUE;
    }

    @Override
    protected String getPostUrl() {
        // The host and token come from app metadata, as for the shop detail request.
        return String.format("%s/index.php?g=Wap&m=Platform&a=edit_my_shop&token=%s&is_bee=1", WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"), WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN"));
    }

}
