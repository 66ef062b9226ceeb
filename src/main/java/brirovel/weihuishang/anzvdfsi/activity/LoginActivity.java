/*
 * Signs a shop in by sending the phone and password as a form POST to the platform's login action.
 * doLogin checks both fields, stores them in mParams, and queues a LoginRequest whose body is
 * built from mParams. A reply with status 1 sets mLoginSucceed and closes the screen. The
 * overridden finish always sets RESULT_OK, with mLoginSucceed under BUNDLE_KEY_LOGIN, so a caller
 * learns the outcome however the screen closes.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weihuishang.brirovel.R;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.util.ParamsUtil;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺登录
 */
public class LoginActivity extends WeiPingTaiActivity {

    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * 登录结果的 key, 值为 boolean
     */
    public static final String BUNDLE_KEY_LOGIN = "BUNDLE_KEY_LOGIN";

    /**
     * 登录结果的回调, 见 WeiPingTaiActivity.handleLoginResult
     */
    public interface CallBack {
        void loginSucceeded();

        void loginFailed();
    }

    /**
     * 登录手机
     */
    private EditText login_phone;

    /**
     * 登录密码
     */
    private EditText login_passwd;

    /**
     * 登录的结果
     */
    private boolean mLoginSucceed = Boolean.FALSE;

    /**
     * post 参数
     */
    private final ParamsUtil.PostParams mParams = new ParamsUtil.PostParams();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle("登录");

        login_phone = getViewById(R.id.login_phone);
        login_passwd = getViewById(R.id.login_passwd);

        // 注册成功时记住的手机号
        login_phone.setText(SharedPrefUtil.get(getApplicationContext(), "PREFS_KEY_USERNAME", ""));
    }

    /**
     * 进行登录
     *
     * @param view
     */
    public void doLogin(View view) {
        // isEmpty only rejects null or "", so a value of spaces passes.
        if (StringUtils.isEmpty(login_phone.getText().toString())) {
            showTips("登录手机不能为空");
            login_phone.requestFocus();
            return;
        }

        if (StringUtils.isEmpty(login_passwd.getText().toString())) {
            showTips("登录密码不能为空");
            login_passwd.requestFocus();
            return;
        }

        mParams.setUsername(login_phone.getText().toString());
        mParams.setPassword(login_passwd.getText().toString());
        mParams.setIsBee("true");

        showProgressDialog("登录中，请等待…");

        LoginRequest request = new LoginRequest(Request.Method.POST,
                String.format("%s/index.php?g=Wap&m=Platform&a=login&token=%s&is_bee=1",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN")),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        hideProgressDialog();

                        try {
                            // Without status, or with any value other than 1, the server's error
                            // text is shown, or "登录失败" if there is none.
                            if (jsonObject.has("status") && jsonObject.getInt("status") == 1) {
                                mLoginSucceed = Boolean.TRUE;
                                showTips("登录成功");
                                // Goes through the overridden finish, which sends the success flag
                                // back.
                                finish();
                            } else {
                                showTips(jsonObject.optString("error", "登录失败"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            showTips(String.format("登录失败：%s", e.getMessage()));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.toString());

                // The dialog is hidden on both the success and the error path.
                hideProgressDialog();
                showTips("服务器发生错误，请稍后再试");
            }
        }
        );

        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_login;
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.getKey();
    }

    @Override
    public void finish() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_LOGIN, mLoginSucceed);

        // The flag rides on the incoming intent, which becomes the result data; RESULT_OK is set
        // even when the login failed.
        getIntent().putExtras(bundle);
        setResult(RESULT_OK, getIntent());
        super.finish();
    }

    /**
     * Inner, not static, because getBody needs the enclosing activity's mParams.
     */
    private class LoginRequest extends JsonObjectRequest {

        public LoginRequest(int method, String url, String jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public byte[] getBody() {
            // Encodes the stored parameters as a URL-encoded form in Volley's parameter encoding.
            return ParamsUtil.convertMap2HttpRequestParams(mParams.params(), getParamsEncoding());
        }

        @Override
        public String getBodyContentType() {
            // Replaces the JSON content type of the parent class, so the server parses the body as
            // form fields.
            return String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);
        }
    }
}
