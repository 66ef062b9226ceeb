/*
 * Lets the user fill in an order for one product and post it to the platform server. onCreate
 * reads the product from a JSON string extra and shows its name. gotoAreaChooser opens
 * AreaActivity, and onActivityResult keeps the chosen area entries in mAreas. submitOrderRequest
 * checks each field in turn and copies it into the shared mParams. After the user confirms, it
 * queues an OrderRequest whose body is form-encoded from mParams at send time. The server's reply
 * is shown in an alert.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weihuishang.brirovel.R;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.util.ParamsUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderActivity extends WeiPingTaiActivity {

    /**
     * Extra key whose value is the product JSONObject as a string; ProductActivity.gotoOrder fills
     * it with mProduct.toString().
     */
    public static final String BUNDLE_KEY_ORDER_PRODUCT = "BUNDLE_KEY_ORDER_PRODUCT";
    private static final String TAG = OrderActivity.class.getSimpleName();

    private EditText order_product_name;
    private EditText order_recipient;
    private EditText order_phone;
    private EditText order_count;
    private EditText order_addr;
    private EditText order_remark;
    private TextView order_area_str;

    /**
     * Parsed from the extra in onCreate; its "id" is sent with the order and its "name" is shown
     * read-only.
     */
    private JSONObject mProduct;
    private String mProductId;


    /**
     * Area entries taken from the tag of order_area_str; each entry is JSON text whose "id" is
     * read, with index 0 as province, 1 as city and 2 as country.
     */
    private CharSequence[] mAreas;

    /**
     * One parameter holder for the life of the activity; each submit attempt overwrites fields in
     * it, and OrderRequest.getBody reads it when the request is sent.
     */
    private ParamsUtil.PostParams mParams = new ParamsUtil.PostParams();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle("下订单");

        order_product_name = getViewById(R.id.order_product_name);
        order_recipient = getViewById(R.id.order_recipient);
        order_phone = getViewById(R.id.order_phone);
        order_count = getViewById(R.id.order_count);
        order_area_str = getViewById(R.id.order_area_str);
        order_addr = getViewById(R.id.order_addr);
        order_remark = getViewById(R.id.order_remark);

        // Without the product extra there is nothing to order, so the user sees a tip and the
        // activity closes.
        if (getIntent().getExtras() == null || getIntent().getExtras().getString(BUNDLE_KEY_ORDER_PRODUCT) == null) {
            showTips("参数错误，请重新操作");
            finish();
        } else {
            // A malformed product string is only logged, leaving mProductId null and the name
            // field empty.
            try {
                mProduct = new JSONObject(getIntent().getExtras().getString(BUNDLE_KEY_ORDER_PRODUCT));
                mProductId = mProduct.getString("id");
                order_product_name.setText(mProduct.getString("name"));
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage());
            }


        }
    }


    /**
     * Request code 1 must match the case handled in onActivityResult.
     */
    public void gotoAreaChooser(View view) {
        Intent i = new Intent(this, AreaActivity.class);
        startActivityForResult(i, 1);
    }


    /**
     * Sends a form-encoded POST instead of the JSON body that JsonObjectRequest would normally
     * send, but still parses the reply as a JSONObject.
     */
    private final class OrderRequest extends JsonObjectRequest {

        public OrderRequest(int method, String url, String jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);
        }

        /**
         * The body is built from mParams when Volley asks for it, so it carries whatever values
         * mParams holds at dispatch time.
         */
        @Override
        public byte[] getBody() {
            return ParamsUtil.convertMap2HttpRequestParams(mParams.params(), getParamsEncoding());
        }

        /**
         * Declares UTF-8, which matches Volley's default getParamsEncoding used by getBody.
         */
        @Override
        public String getBodyContentType() {
            return String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");
        }
    }

    /**
     * Opens the fixed privacy page in WebViewActivity through its BUNDLE_KEY_URL extra.
     */
    public void gotoPrivacy2(View view) {
        Intent i = new Intent(this, WebViewActivity.class);
        Bundle b = new Bundle();
        b.putString("BUNDLE_KEY_URL", "http://www.shop.example/privacy/");
        i.putExtras(b);

        startActivity(i);
    }

    /**
     * Checks fields in this order: recipient, phone, count, area, address, remark; the first
     * failure shows a tip and stops. Fields accepted earlier stay in mParams until the next
     * attempt overwrites them. Recipient, phone and count use isBlank, so "  " is rejected.
     * Address and remark use isEmpty, so "  " is accepted.
     */
    public void submitOrderRequest(View view) {
        mParams.setProductId(mProductId);

        if(StringUtils.isBlank(order_recipient.getText().toString())) {
            order_recipient.requestFocus();
            showTips("收货人不能为空");
            return;
        } else {
            mParams.setName(order_recipient.getText().toString());
        }

        if(StringUtils.isBlank(order_phone.getText().toString())) {
            order_phone.requestFocus();
            showTips("收货人电话不能为空");
            return;
        } else {
            mParams.setTel(order_phone.getText().toString());
        }

        if(StringUtils.isBlank(order_count.getText().toString())) {
            order_count.requestFocus();
            showTips("请确认您的购买数量");
            return;
        } else {
            mParams.setProductCounts(order_count.getText().toString());
        }

        // mAreas stays null until a successful area selection comes back from AreaActivity.
        if(mAreas == null || mAreas.length == 0) {
            showTips("请选择收件人所在区域！");
        } else {
            // If there are fewer than three entries, indexing throws. That error, or a missing
            // "id", is caught and turned into the same select-area tip.
            try {
                mParams.setProvince(new JSONObject(mAreas[0].toString()).getString("id"));
                mParams.setCity(new JSONObject(mAreas[1].toString()).getString("id"));
                mParams.setCountry(new JSONObject(mAreas[2].toString()).getString("id"));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                showTips("请选择收件人所在区域！");
                return;
            }

            if (StringUtils.isEmpty(order_addr.getText().toString())) {
                showTips("请补充详细地址（不需要填省市区）！");
            } else {
                mParams.setAddr(order_addr.getText().toString());

                if (StringUtils.isEmpty(order_remark.getText().toString())) {
                    showTips("请填写订单备注！");
                } else {
                    mParams.setDesc(order_remark.getText().toString());

                    // Only the positive button sends the order; the user is warned that the seller
                    // may phone them.
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("确认提交订单吗，您提交订单后卖家可能会电话联系您")
                            .setPositiveButton(getAlertDialogPositiveButtonText(), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showProgressDialog();

                                    // The URL is built from the host and token in the application
                                    // metadata, and the null body argument is unused because
                                    // getBody is overridden.
                                    OrderRequest request = new OrderRequest(Request.Method.POST, String.format("%s/index.php?g=Wap&m=Platform&a=order&token=%s&is_bee=1", WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"), WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN")),
                                            null, new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(JSONObject response) {
                                            hideProgressDialog();

                                            Log.v(TAG, response.toString());
                                            try {
                                                // A reply whose "status" is 1 shows its "message". A
                                                // missing or different status shows its "error".
                                                if (response.has("status") && response.getInt("status") == 1) {
                                                    showAlertDialog("订单提交成功", response.getString("message"));
                                                } else {
                                                    showAlertDialog("订单提交失败", response.getString("error"));
                                                }
                                            } catch (JSONException e) {
                                                // Reached when the chosen key is absent, for example
                                                // a status of 1 with no "message".
                                                showAlertDialog("订单提交失败", "请点击确认重新提交！");
                                            }
                                        }
                                    }, new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // Network and HTTP failures hide the progress dialog
                                            // and ask the user to submit again.
                                            hideProgressDialog();
                                            showAlertDialog("订单提交失败", "请点击确认重新提交！");
                                            Log.e(TAG, error.toString());
                                        }
                                    });

                                    // Volley delivers both listeners on the main thread, so they
                                    // can touch the dialogs directly.
                                    WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
                                }
                            })
                            .setNegativeButton(getAlertDialogNegativeButtonText(), new DialogInterface.OnClickListener() {
                                // Does nothing; the dialog closes and no request is made.
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setIcon(android.R.drawable.ic_dialog_alert)
                            .create();
                    dialog.show();
                }
            }
        }
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.key;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, including a cancelled area choice, shows a failure
        // toast and leaves mAreas as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    handleAreaActivityResult(data, order_area_str);
                    // handleAreaActivityResult is expected to leave the chosen entries as a
                    // CharSequence[] tag on order_area_str; that tag is read back here.
                    mAreas = (CharSequence[]) order_area_str.getTag();
                    break;
            }

        } else {
            Toast.makeText(getApplicationContext(), "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_order;
    }
}
