/*
 * Registers a new shop: the screen collects the shop's details, checks them in a fixed order, and
 * stores each accepted value in one shared parameter object. After the user confirms, a Volley
 * POST sends those parameters as a form-encoded body. The shop image and area come back from child
 * activities through onActivityResult, using request codes 4 and 1, and are kept as view tags
 * until submit reads them. The location is reloaded from shared preferences on every onStart.
 * submitRegisterRequest must fill mParams before the confirmation click, because the request body
 * reads mParams only when Volley sends it.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.weihuishang.brirovel.R;

import java.util.HashMap;
import java.util.Map;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.util.ParamsUtil;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends WeiPingTaiActivity {

    /**
     * Tag used for every log call in this activity and its callbacks.
     */
    public static final String TAG = RegisterActivity.class.getSimpleName();

    public static final int REQUEST_KEY_REG = 3;

    protected EditText reg_phone;

    protected EditText reg_passwd;

    protected EditText reg_passwd2;

    protected EditText reg_shop_name;

    protected ImageView reg_shop_image;

    protected TextView reg_shop_area_txt;

    protected EditText reg_shop_addr;

    protected EditText reg_shop_intro;

    protected EditText reg_shop_desc;

    protected Button reg_do_reg;

    protected EditText reg_location;

    /**
     * Filled from the area text view's tag after the area chooser returns. Submit needs at least
     * three entries, each a JSON string with an "id" field, which are read as province, city and
     * country in that order.
     */
    protected CharSequence[] mAreas;

    /**
     * Created once in onCreate and reused for every attempt. A value set by an earlier failed
     * attempt stays until overwritten, and getBody reads this object when the request is sent.
     */
    protected ParamsUtil.PostParams mParams;

    // 定位到的经纬度
    protected String mLocationLatLonStr;

    @Override
    protected void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setActivityTitle("注册新店铺");

        this.reg_phone = this.getViewById(R.id.reg_phone);
        this.reg_passwd = this.getViewById(R.id.reg_passwd);
        this.reg_passwd2 = this.getViewById(R.id.reg_passwd2);

        this.reg_shop_name = this.getViewById(R.id.reg_shop_name);
        this.reg_shop_image = this.getViewById(R.id.reg_shop_image);
        this.reg_shop_area_txt = this.getViewById(R.id.reg_shop_area_txt);
        this.reg_shop_addr = this.getViewById(R.id.reg_shop_addr);
        this.reg_shop_intro = this.getViewById(R.id.reg_shop_intro);
        this.reg_shop_desc = this.getViewById(R.id.reg_shop_desc);

        this.reg_do_reg = this.getViewById(R.id.reg_do_reg);
        this.reg_location = this.getViewById(R.id.reg_location);

        this.mParams = new ParamsUtil.PostParams();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible, so a location saved elsewhere appears on
        // return. When the key is absent the default is null, and Gson returns null for a null
        // string, which leads to the fallback text.
        String locationJsonStr =
                SharedPrefUtil.get(this.getApplicationContext(),
                        "PREFS_KEY_LOCATION", null);

        Gson gson = new Gson();
        // Parsed into an untyped HashMap, so the values are whatever JSON types were stored under
        // each key.
        Map<String, String> locationMap =
                gson.fromJson(locationJsonStr, HashMap.class);

        // All three keys must be present to show an address. Otherwise only the prompt is shown
        // and mLocationLatLonStr keeps its previous value, which is null on the first start.
        if (locationMap == null ||
            locationMap.get("addr") == null ||
            locationMap.get("latitude") == null ||
            locationMap.get("lontitude") == null) {

            this.reg_location
                    .setText("无法获取您的位置，无法显示附件的店铺\n(请返回首页刷新定位)");
        } else {

            this.reg_location.setText(

                    String.format("%s\n(%s, %s)",

                            // 地址
                            locationMap.get("addr"),
                            // 经度
                            locationMap.get("lontitude"),
                            // 纬度
                            locationMap.get("latitude")));

            // Longitude comes first, so stored "116.4" and "39.9" become "116.4,39.9". Submit
            // sends this only if it is not blank.
            this.mLocationLatLonStr =
                    String.format("%s,%s",
                            locationMap.get("lontitude"),
                            locationMap.get("latitude"));
        }
    }

    public void gotoImageChooser(View view) {
        Intent intent =
                new Intent(this, ImageChooserActivity.class);
        // Request code 4 is matched in onActivityResult to handle the chosen image.
        this.startActivityForResult(intent, 4);
    }

    public void gotoAreaChooser(View view) {
        Intent i = new Intent(this, AreaActivity.class);
        // Request code 1 is matched in onActivityResult to read the chosen area into mAreas.
        this.startActivityForResult(i, 1);
    }

    public void gotoPrivacy2(View view) {
        Intent i =
                new Intent(this, WebViewActivity.class);
        Bundle b = new Bundle();
        // The web view activity reads the page address from this bundle key.
        b.putString("BUNDLE_KEY_URL",
                "http://www.shop-platform.example/privacy/");
        i.putExtras(b);
        this.startActivity(i);
    }

    public void submitRegisterRequest(View view) {

        // Set on every submit before any check runs. The request URL also carries is_bee=1
        // separately.
        this.mParams.setIsBee("true");


        // The checks run top to bottom and the first failure shows its tip and returns. Values
        // accepted before that point stay in mParams.
        if (StringUtils.isEmpty(
                this.reg_phone
                        .getText()
                        .toString())) {

            this.showTips("登录手机不能为空");
            return;
        } else {
            this.mParams.setTel(
                    this.reg_phone
                            .getText()
                            .toString());
        }

        // The length must be from 6 to 12 characters inclusive, so 5 is rejected and 12 is
        // accepted. The password is stored only after the confirmation matches.
        if (StringUtils.isEmpty(
                this.reg_passwd
                        .getText()
                        .toString())) {
            this.showTips("登录密码不能为空");
            return;
        } else if (this.reg_passwd
                .getText().toString().length() < 6) {
            this.showTips("登录密码最小为 6 位");
            return;
        } else if (this.reg_passwd
                .getText().toString().length() > 12) {
            this.showTips("登录密码最长为 12 位");
            return;
        }

        if (StringUtils.isEmpty(
                this.reg_passwd2
                        .getText().toString())) {
            this.showTips("确认密码不能为空");
            return;
        } else if (!this.reg_passwd
                .getText()
                .toString()
                .equals(
                        this.reg_passwd2
                                .getText()
                                .toString())) {

            this.showTips("两次输入的密码不一致，请重新输入");
            return;
        } else {

            this.mParams.setPassword(
                    this.reg_passwd
                            .getText()
                            .toString());
        }

        if (StringUtils.isEmpty(
                this.reg_shop_name
                        .getText()
                        .toString())) {

            this.showTips("创意的店名是成功的开始，请输入店名！");
            return;
        } else {
            this.mParams.setName(
                    this.reg_shop_name
                            .getText()
                            .toString());
        }

        // The tag holds the image URL set when the image chooser returns. A missing or empty tag
        // blocks submission.
        if (this.reg_shop_image.getTag() == null ||
                StringUtils.isEmpty(
                        this.reg_shop_image
                                .getTag()
                                .toString())) {

            this.showTips("再好的店铺都需要形象推广，请上传店铺图片！");
            return;
        } else {
            this.mParams.setThumbsUrl(
                    this.reg_shop_image
                            .getTag()
                            .toString());
        }

        // An array shorter than three, or an entry that is not JSON with an "id", throws inside
        // the try below. The catch then shows the same area prompt.
        if (this.mAreas == null || this.mAreas.length == 0) {
            this.showTips("请选择店铺所在区域！");
            return;
        } else {
            JSONObject obj;

            try {
                obj = new JSONObject(
                        this.mAreas[0].toString());
                this.mParams.setProvince(obj.getString("id"));

                obj = new JSONObject(
                        this.mAreas[1].toString());
                this.mParams.setCity(obj.getString("id"));

                obj = new JSONObject(
                        this.mAreas[2].toString());
                this.mParams.setCountry(obj.getString("id"));

            } catch (Exception e) {

                Log.e(TAG, e.getMessage());

                this.showTips("请选择店铺所在区域！");
                return;
            }
        }

        if (StringUtils.isEmpty(
                this.reg_shop_addr
                        .getText()
                        .toString())) {

            this.showTips("请补充详细地址（不需要填省市区）！");
            return;
        } else {
            this.mParams.setAddr(
                    this.reg_shop_addr
                            .getText()
                            .toString());
        }

        if (StringUtils.isEmpty(
                this.reg_shop_intro
                        .getText()
                        .toString())) {

            this.showTips("请用一句话推广您的店铺！");
            return;
        } else {
            this.mParams.setIntro(
                    this.reg_shop_intro
                            .getText()
                            .toString());
        }

        if (StringUtils.isEmpty(
                this.reg_shop_desc
                        .getText()
                        .toString())) {

            this.showTips("请说明您的主营业务！");
            return;
        } else {
            this.mParams.setDesc(
                    this.reg_shop_desc
                            .getText()
                            .toString());
        }

        // Location is optional, so registration proceeds without it.
        if (StringUtils.isNotBlank(this.mLocationLatLonStr)) {
            this.mParams.setLocation(this.mLocationLatLonStr);
        }

        // Nothing is sent here. The request starts only from the dialog's positive button in
        // onAlertDialogPositiveButtonClick.
        this.showAlertDialog("提示", "确认注册店铺吗？");
    }

    @Override
    protected void onAlertDialogPositiveButtonClick(DialogInterface dialog, int which) {

        // The progress dialog shows before queueing, and both the success and error listeners hide
        // it.
        this.showProgressDialog();

        // No JSON body is passed, because getBody is overridden to send mParams as form fields
        // instead.
        RegisterRequest request =
                new RegisterRequest(
                        Request.Method.POST,
                        this.getPostUrl(),
                        null,
                        new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        RegisterActivity.this.hideProgressDialog();

                        Log.v(TAG, response.toString());

                        String error = "服务器发生错误，请稍后再试";
                        try {
                            // Only status 1 counts as success. Any other response reads "error",
                            // and if that key is missing the JSONException is caught and the
                            // generic message is kept.
                            if (response.has("status") &&
                                    response.getInt("status") == 1) {
                                // Saves the phone number that was typed under the username
                                // preference key before closing.
                                SharedPrefUtil.put(RegisterActivity.this,
                                        "PREFS_KEY_USERNAME",
                                        RegisterActivity.this.reg_phone
                                                .getText()
                                                .toString());
                                RegisterActivity.this.succeed();

                                return;
                            } else {
                                error = response.getString("error");

                            }
                        } catch (JSONException e) {

                            Log.e(TAG, e.getMessage());

                            error = String.format(error, e.getMessage());
                        }

                        // Reached for every non-success outcome, so the user always sees a failure
                        // dialog with some message.
                        RegisterActivity.this.failed(error);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        RegisterActivity.this.hideProgressDialog();

                        String errorTips = "服务器发生错误，请稍后再试";
                        errorTips = String.format(errorTips, error.toString());
                        RegisterActivity.this.failed(errorTips);

                        Log.e(TAG, error.toString());
                    }
                });

        // Goes on the application-wide Volley queue, which delivers both callbacks on the main
        // thread, so the UI calls inside them are allowed.
        WeiPingTaiApplication
                .getInstance()
                .getRequestQueue()
                .add(request);
    }

    protected void succeed() {
        this.showTips("操作成功，赶快进入店铺发布您的商品吧。");
        // Closes the form and returns to the screen that opened it.
        this.finish();
    }

    protected void failed(String error) {
        this.showAlertDialog("操作失败", error);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent data) {
        super.onActivityResult(
                requestCode,
                resultCode,
                data);

        // Any non-OK result, such as backing out of a chooser, shows the failure toast whatever
        // the request code.
        if (resultCode == Activity.RESULT_OK) {

            // The image is handled only when extras exist. Otherwise the result is ignored and the
            // image tag stays unchanged.
            if (requestCode == 4 &&
                    data != null &&
                    data.getExtras() != null) {

                this.handleImageChooser(
                        this,
                        data,
                        this.reg_shop_image);
            }

            if (requestCode == 1) {
                // The handler updates the area text view. Its tag is then cast to CharSequence[],
                // so that tag must hold that type or be null.
                this.handleAreaActivityResult(
                        data,
                        this.reg_shop_area_txt);

                // A null tag leaves mAreas null, which submit rejects with the area prompt.
                this.mAreas =
                        (CharSequence[]) this.reg_shop_area_txt.getTag();
            }
        } else {
            Toast.makeText(
                    this.getApplicationContext(),
                    "操作失败",
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    protected String getPostUrl() {
        // The host and token come from application metadata, so the endpoint changes with
        // configuration and not with code.
        return String.format(
                "%s/index.php?g=Wap&m=Platform&a=register&token=%s&is_bee=1",

                WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),

                // Token
                WeiPingTaiApplication
                        .getInstance()
                        .getMetaData("WEIPINGTAI_APP_TOKEN"));
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.key;
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_register;
    }

    /**
     * An inner class, so getBody can reach the enclosing activity's mParams at send time.
     */
    protected final class RegisterRequest
                        extends JsonObjectRequest {

        public RegisterRequest(int method, String url,
               String requestBody,
               Response.Listener<JSONObject> listener,
               Response.ErrorListener errorListener) {

            super(method,
                    url,
                    requestBody,
                    listener,
                    errorListener);
        }

        @Override
        public byte[] getBody() {
            // Encodes the current parameter map with the request's parameter encoding, so fields
            // changed before sending are included.
            return ParamsUtil.convertMap2HttpRequestParams(
                    RegisterActivity.this.mParams.params(),
                    this.getParamsEncoding());
        }

        @Override
        public String getBodyContentType() {
            // Replaces the JSON content type of JsonObjectRequest with UTF-8 form encoding to
            // match the body from getBody.
            return String.format(
                    "application/x-www-form-urlencoded; charset=%s",
                    "utf-8");
        }
    }
}
