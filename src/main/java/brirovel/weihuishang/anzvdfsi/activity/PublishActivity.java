/*
 * A screen that builds a product listing and posts it to the server as a form. Each resume fetches
 * the category list by GET into two parallel lists: the raw JSON objects and their names, which
 * feed a single-choice dialog. Picking a name stores the matching object. doPublish checks the
 * inputs in a fixed order and copies each accepted value into the shared mParams; only when every
 * check passes does it send a POST whose body PublishRequest builds from mParams. A success status
 * closes the screen, and finish hands the caller a flag saying whether publishing succeeded.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weihuishang.brirovel.R;

import java.math.BigDecimal;
import java.util.ArrayList;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.util.ParamsUtil;
import brirovel.weihuishang.anzvdfsi.util.WeiPingTaiUtil;
import brirovel.weihuishang.anzvdfsi.view.SquaredImageView;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布活动
 *
 */
public class PublishActivity extends WeiPingTaiActivity {

    public static final String TAG = PublishActivity.class.getSimpleName();

    /**
     * 发布结果的 key
     */
    public static final String BUNDLE_KEY_PUBLISH = "BUNDLE_KEY_PUBLISH";


    /**
     * 发布的类型用这个标注, 值为整型
     */
    public static final String BUNDLE_KEY_PUBLISH_TYPE = "BUNDLE_KEY_PUBLISH_TYPE";

    /**
     * 发布产品的结果标识
     */
    public static final int REQUEST_KEY_PUBLISH = 6;


    /**
     * 发布的结果
     */
    private boolean mPublishSucceed = Boolean.FALSE;

    /**
     * 产品的名称
     */
    private EditText publish_product_name;

    /**
     * 产品的图片链接
     */
    private SquaredImageView publish_product_image;

    /**
     * 产品的价格
     */
    private EditText publish_product_price;

    /**
     * 产品的简介
     */
    private EditText publish_product_intro;

    /**
     * 产品的描述
     */
    private EditText publish_product_desc;

    /**
     * 产品的类型名称
     */
    private TextView publish_product_type;

    /**
     * 产品的类型列表
     */
    private ArrayList<JSONObject> mProductType;

    /**
     * 供应的 checkbox
     */
    private CheckBox publish_product_sord_1;

    /**
     * 求购的 checkbox
     */
    private CheckBox publish_product_sord_2;

    /**
     * 产品分类内容的适配器
     */
    private ArrayAdapter<String> mProductTypeAdapter;


    /**
     * 已经选择的产品类型
     */
    private JSONObject mSelectedProductType;

    /**
     * post 参数
     */
    private final ParamsUtil.PostParams mParams = new ParamsUtil.PostParams();

    /**
     * 供求 类型: 1: 供应, 2: 求购, 默认为供应
     */
    private int mSord = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // title
        setActivityTitle("产品发布");

        // The adapter exists before the first onResume, so the category callback always has one to
        // fill; the single-choice layout gives each row a radio mark.
        mProductTypeAdapter = new ArrayAdapter<String>(
                getApplicationContext(), android.R.layout.select_dialog_singlechoice);

        // 产品名称
        publish_product_name = getViewById(R.id.publish_product_name);

        // 产品图片
        publish_product_image = getViewById(R.id.publish_product_image);

        // 产品价格
        publish_product_price = getViewById(R.id.publish_product_price);

        // 产品简介
        publish_product_intro = getViewById(R.id.publish_product_intro);

        // 产品描述
        publish_product_desc = getViewById(R.id.publish_product_desc);

        // 产品类型
        publish_product_type = getViewById(R.id.publish_product_type);

        // 产品供应
        publish_product_sord_1 = getViewById(R.id.publish_product_sord_1);

        // 产品求购
        publish_product_sord_2 = getViewById(R.id.publish_product_sord_2);

        // 供求类型
        if (null != getIntent() && null != getIntent().getExtras()) {
            // getInt returns 0 when the key is absent, so extras without a type set mSord to 0 and
            // leave both boxes unchecked; doPublish then refuses until one is ticked. Without any
            // extras the boxes keep their layout state.
            Bundle bundle = getIntent().getExtras();
            mSord = bundle.getInt(BUNDLE_KEY_PUBLISH_TYPE);
            publish_product_sord_1.setChecked(mSord == 1);
            publish_product_sord_2.setChecked(mSord == 2);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including returns from the image chooser and login screens, so
        // categories are refetched each time while an earlier choice in mSelectedProductType is
        // kept.
        loadProductType();
    }

    private void loadProductType() {

        // 获取分类数据
        showProgressDialog("正在获取产品分类");

        // The same host, token and path are used for the POST in doPublish; here the GET only
        // reads the category list.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                String.format("%s/index.php?g=Wap&m=Platform&a=publish_product&token=%s&is_bee=1",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN")),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {
                            // A response without product_type leaves both the previous list and
                            // the adapter untouched.
                            if (jsonObject.has("product_type") && null != jsonObject.getJSONArray("product_type")) {
                                mProductType = WeiPingTaiUtil.convertJSONArray2ArrayList(jsonObject.getJSONArray("product_type"));
                                // 分类名称的集合, 与 mProductType 的下标保持一致
                                mProductTypeAdapter.clear();
                                JSONArray types = jsonObject.getJSONArray("product_type");
                                // Names are added in array order, matching mProductType, so dialog
                                // row i maps to mProductType.get(i); for example
                                // [{id:3,name:A},{id:7,name:B}] shows A then B, and tapping row 1
                                // selects id 7.
                                for (int i = 0, j = types.length(); i < j; i++) {
                                    JSONObject obj = (JSONObject) types.get(i);
                                    mProductTypeAdapter.add(obj.getString("name"));
                                }
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }

                        // Reached after both successful and failed parsing; the error listener
                        // hides the dialog itself.
                        hideProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error mProductType keeps its earlier value, possibly null, and
                // showProductTypeSelector then refuses to open.
                Log.e(TAG, volleyError.toString());

                hideProgressDialog();
            }
        }
        );

        // add to queue
        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * 跳转去选择图片
     *
     * @param view
     */
    public void gotoImageChooser(View view) {
        Intent intent = new Intent(this, ImageChooserActivity.class);
        // Request code 4 is routed to handleImageChooser in onActivityResult.
        startActivityForResult(intent, 4);
    }

    /**
     * 进行产品发布
     *
     * @param view
     */
    public void doPublish(View view) {
        // 产品名称
        if (StringUtils.isBlank(publish_product_name.getText().toString())) {
            showTips("好的的产品名称是成功的开始，请输入产品名称");
            publish_product_name.requestFocus();
            return;
        }
        // The checks run as name, image, price, category, intro, description, then supply/demand.
        // The first failure shows a tip and returns without sending. Values already copied into
        // mParams stay there until a later attempt overwrites them.
        mParams.setName(publish_product_name.getText().toString());

        // 产品图片
        if (null == publish_product_image.getTag() || StringUtils.isBlank(publish_product_image.getTag().toString())) {
            showTips("产品是推广的灵魂，请选择一张产品图片");
            gotoImageChooser(publish_product_image);
            return;
        }
        mParams.setThumbsUrl(publish_product_image.getTag().toString());

        // 产品价格
        if (StringUtils.isNotBlank(publish_product_price.getText().toString())) {
            // A price without a dot gets ".00" appended and written back into the field before
            // parsing, so "12" becomes "12.00". Input like "abc" becomes "abc.00", the BigDecimal
            // constructor throws, and the tip shows with the altered text left in place.
            if (StringUtils.indexOf(publish_product_price.getText().toString(), ".") == -1)
                publish_product_price.setText(String.format("%s.00", publish_product_price.getText().toString()));

            try {
                // 校验价格格式
                new BigDecimal(publish_product_price.getText().toString());
                // The BigDecimal only checks the format; the field's text string is what goes into
                // the parameters.
                mParams.setPrice(publish_product_price.getText().toString());
            } catch (NumberFormatException e) {
                publish_product_price.requestFocus();
                showTips("请确定产品售价，可以保留两位小数");
                return;
            }
        } else {
            publish_product_price.requestFocus();
            showTips("请输入产品售价");
            return;
        }

        // 产品分类
        if (null == mSelectedProductType || !mSelectedProductType.has("id")) {
            showTips("请选择店铺分类");
            // A missing choice only refetches categories; the user still has to open the selector
            // to pick one.
            loadProductType();
            return;
        } else {
            // 分类 ID
            try {
                mParams.setTypeId(mSelectedProductType.getString("id"));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
                showTips("请重新选择店铺分类");
                return;
            }
        }

        // 产品简介
        if (StringUtils.isBlank(publish_product_intro.getText().toString())) {
            showTips("请输入产品简介");
            publish_product_intro.requestFocus();
            return;
        } else {
            mParams.setIntro(publish_product_intro.getText().toString());
        }

        // 产品描述
        if (StringUtils.isBlank(publish_product_desc.getText().toString())) {
            showTips("请输入产品描述");
            publish_product_desc.requestFocus();
            return;
        } else {
            mParams.setDesc(publish_product_desc.getText().toString());
        }

        // 供应or采购
        if (publish_product_sord_1.isChecked()) {
            // 供应
            mParams.setSord("1");
        } else if (publish_product_sord_2.isChecked()) {
            // 求购
            mParams.setSord("2");
        } else {
            showTips("供应 or 求购？");
            return;
        }

        // product service
        showProgressDialog("发布产品中，请等待…");

        // The null JSON body is replaced by the form body that PublishRequest.getBody builds from
        // mParams.
        PublishRequest request = new PublishRequest(Request.Method.POST,
                String.format("%s/index.php?g=Wap&m=Platform&a=publish_product&token=%s&is_bee=1",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN")),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        // 结果告知用户
                        try {
                            // Only status 1 counts as success. In the else branch,
                            // getString("error") throws when the key is missing, which lands in
                            // the catch and shows the exception message instead.
                            if (jsonObject.has("status") && jsonObject.getInt("status") == 1) {
                                mPublishSucceed = Boolean.TRUE;
                                // finish records the flag in the result; execution continues, so
                                // the progress dialog is still hidden below.
                                finish();
                            } else {
                                showTips(String.format("发布失败：%s", jsonObject.getString("error")));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            showTips(String.format("发布失败：%s", e.getMessage()));
                        }

                        hideProgressDialog();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, volleyError.toString());
                showTips("发布失败：服务器发生错误，请稍后再试");

                hideProgressDialog();
            }
        }
        );

        // Volley delivers both listeners on the main thread by default, which is why they touch
        // views and dialogs directly.
        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);

    }

    /**
     * 显示产品分类的选择
     *
     * @param view
     */
    public void showProductTypeSelector(View view) {
        // Also refuses when a load succeeded but returned an empty array.
        if (null == mProductType || mProductType.isEmpty()) {
            showTips("产品分类加载失败，无法进行产品发布，请稍后重试。");
            return;
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this,
                R.style.WeiPingtaiAlertDialogTheme);
        builderSingle.setIcon(R.mipmap.ic_launcher);
        builderSingle.setTitle("请选择产品分类");
        builderSingle.setNegativeButton(getAlertDialogNegativeButtonText(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        builderSingle.setAdapter(mProductTypeAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the row position, aligned with mProductType as set up in
                        // loadProductType.
                        mSelectedProductType = mProductType.get(which);
                        publish_product_type.setText(mProductTypeAdapter.getItem(which));
                    }
                });
        builderSingle.show();

    }

    /**
     * goto login
     *
     * @param view
     */
    public void gotoLogin(View view) {
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        // Request code 2 is routed to handleLoginResult in onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes other than 4 and 2 are ignored.
        if (requestCode == 4) {
            handleImageChooser(this, data, publish_product_image);
        } else if (requestCode == 2) {
            // callback 处理
            handleLoginResult(data, new LoginActivity.CallBack() {
                @Override
                public void loginSucceeded() {
                    // 重新发布
                    doPublish(null);
                }

                @Override
                public void loginFailed() {
                    // failed
                    showTips("登录失败，不能发布产品");
                }
            });

        }
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_publish;
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.getKey();
    }

    @Override
    public void finish() {
        // Every call, including closing without publishing, returns RESULT_OK, so callers must
        // read the boolean under BUNDLE_KEY_PUBLISH. The extras go onto the launching intent
        // itself, so its original extras, such as the publish type, travel back too.
        Bundle bundle = new Bundle();
        bundle.putBoolean(BUNDLE_KEY_PUBLISH, mPublishSucceed);

        getIntent().putExtras(bundle);
        setResult(RESULT_OK, getIntent());
        super.finish();
    }

    /**
     * A JSON request in its response handling only; the body it sends is a URL-encoded form.
     */
    private class PublishRequest extends JsonObjectRequest {

        public PublishRequest(int method, String url, String jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        @Override
        public byte[] getBody() {
            // Volley calls this when the request is sent, so it reads mParams as they are at that
            // moment, encoded with the request's params encoding.
            return ParamsUtil.convertMap2HttpRequestParams(mParams.params(), getParamsEncoding());
        }

        @Override
        public String getBodyContentType() {
            // Declares the form content type to match getBody, using the charset constant
            // inherited from JsonRequest.
            return String.format("application/x-www-form-urlencoded; charset=%s", PROTOCOL_CHARSET);
        }
    }

}
