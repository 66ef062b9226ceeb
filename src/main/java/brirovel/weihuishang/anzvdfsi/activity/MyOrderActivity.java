/*
 * Lists the shop's orders from the platform server, filtered by status 0 or 1 through two toggle
 * buttons, and lets an unhandled order be marked handled with a remark. onResume and the two
 * button handlers call requestMyOrder, which queues a Volley GET and refills the shared adapter
 * from the response's "list" array. The adapter binds each order object to a row, and a row's
 * handle button opens updateOrder's dialog. That dialog POSTs the order id and remark, and on
 * success removes the row. mParams is shared: the update request's getParams assigns it, and
 * MyOrderRequest.getBody reads it.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.Map;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.util.ParamsUtil;
import brirovel.weihuishang.anzvdfsi.util.WeiPingTaiUtil;
import brirovel.weihuishang.anzvdfsi.view.SquaredImageView;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderActivity extends WeiPingTaiActivity {

    private static final String TAG = MyOrderActivity.class.getSimpleName();
    /**
     * One adapter serves every fetch. requestMyOrder clears and refills it, and a successful
     * update removes a single row from it.
     */
    private MyOrderAdapter my_order_items_adapter;
    /**
     * Assigned only inside the update request's getParams. MyOrderRequest reads it when it builds
     * its form body.
     */
    private ParamsUtil.PostParams mParams;
    private ListView my_order_items;
    /**
     * Status filter toggles. After each requestMyOrder call, exactly one of them is selected.
     */
    private Button my_order_status_0, my_order_status_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitle("我的订单");

        my_order_status_0 = getViewById(R.id.my_order_status_0);
        my_order_status_1 = getViewById(R.id.my_order_status_1);
        my_order_items = getViewById(R.id.my_order_items);

        // Starts empty, so rows appear only after the first response arrives, and onResume
        // triggers that fetch.
        my_order_items_adapter = new MyOrderAdapter(this, new ArrayList<>());
        my_order_items.setAdapter(my_order_items_adapter);

    }

    /**
     * Takes a View so it can act as a click handler. It loads status 0 orders, which the adapter
     * labels unhandled.
     */
    public void requestUnHandleOrder(View v) {
        requestMyOrder(0);
    }

    /**
     * Loads status 1 orders, which the adapter labels handled and shows without a handle button.
     */
    public void requestHandledOrder(View v) {
        requestMyOrder(1);
    }

    /**
     * Builds and shows the processing dialog for one order. orderSN is already the label text, and
     * position is the adapter index to remove when the server reports success.
     */
    private void updateOrder(final String orderId, final String orderSN, final int position) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog provides its own container for the view.
        View layout = inflater.inflate(R.layout.activity_my_order_form, null);

        final TextView sn = layout.findViewById(R.id.my_order_form_sn);
        final EditText remark = layout.findViewById(R.id.my_order_form_remark);
        sn.setText(orderSN);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle("订单处理");
        builder.setPositiveButton("提交", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The dialog is dismissed before validation, so a blank remark closes it and the
                // user must tap the handle button again.
                dialog.dismiss();

                // A remark of only whitespace also counts as blank, for example "   ".
                if (StringUtils.isBlank(remark.getText().toString())) {
                    showTips("为防止遗忘订单处理过程，请输入处理订单的备注");
                    return;
                }

                showProgressDialog("正在为您提交订单，请稍等…");
                // POSTs to the order_update endpoint, with host and token taken from application
                // metadata. The form fields come from getParams below.
                StringRequest orderUpdateRequest = new StringRequest(Request.Method.POST,
                        String.format("%s/index.php?g=Wap&m=Platform&a=order_update&token=%s&is_bee=1",
                                WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                                WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN")),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String result) {
                                hideProgressDialog();
                                try {
                                    JSONObject obj = new JSONObject(result);
                                    // Only a status of exactly 1 counts as success. A missing
                                    // status or any other value, such as 0, shows the failure tip.
                                    if (obj.has("status") && obj.getInt("status") == 1) {
                                        showTips("订单处理成功！");
                                        // Removes the item at the position captured when the
                                        // dialog opened, so the handled order disappears without a
                                        // refetch.
                                        my_order_items_adapter.remove(my_order_items_adapter.getItem(position));
                                        my_order_items_adapter.notifyDataSetChanged();
                                    } else {
                                        showTips("订单处理失败！");
                                    }
                                } catch (JSONException e) {
                                    showTips("订单处理失败！");
                                    Log.e(MyOrderActivity.TAG, e.getMessage());
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        hideProgressDialog();
                        showTips("订单处理失败！");
                        Log.e(MyOrderActivity.TAG, volleyError.toString());
                    }
                }) {

                    @Override
                    protected Map<String, String> getParams() throws AuthFailureError {
                        // Replaces the shared mParams whenever Volley asks for params, so a later
                        // MyOrderRequest body carries this order's id and remark.
                        MyOrderActivity.this.mParams = new ParamsUtil.PostParams();
                        mParams.setId(orderId);
                        // The remark is read again at send time, after the blank check has already
                        // passed.
                        mParams.setRemark(remark.getText().toString());
                        return mParams.params();
                    }
                };

                // Queued asynchronously. Volley delivers the listener callbacks later on the main
                // thread.
                WeiPingTaiApplication.getInstance().getRequestQueue().add(orderUpdateRequest);

            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetches status 0 every time the activity returns to the foreground, so the unhandled
        // filter is reselected whichever one was showing before.
        showProgressDialog();
        requestMyOrder(0);
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_my_order;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int menusKeys() {
        // The two menu keys are combined with bitwise OR into a single flag value.
        return MENU_ID_CLOSE.getKey() | MENU_ID_UCENTER.getKey();
    }

    /**
     * 请求我的订单
     */
    private void requestMyOrder(int status) {
        showProgressDialog();

        // Status 0 selects the first button, and any other value selects the second, because the
        // next line mirrors the first button's state.
        my_order_status_0.setSelected(status == 0);
        my_order_status_1.setSelected(!my_order_status_0.isSelected());
        // The status goes into the query through %d; for example, status 1 yields "&status=1". The
        // request body argument is null.
        final MyOrderRequest request = new MyOrderRequest(Request.Method.GET,
                String.format("%s/index.php?g=Wap&m=Platform&a=order_list&id=1063&token=%s&status=%d&is_bee=1",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN")
,
                status),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                hideProgressDialog();
                try {
                    // Cleared before the response is inspected, so orders from the other filter
                    // never linger when the new list is empty.
                    my_order_items_adapter.clear();
                    // A missing or empty "list" leaves the adapter empty and shows the hint
                    // instead.
                    if (jsonObject.has("list") && jsonObject.getJSONArray("list").length() > 0) {
                        my_order_items_adapter.addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(jsonObject.getJSONArray("list")));
                        my_order_items_adapter.notifyDataSetChanged();
                    } else {
                        showTips("还没有用户提交过订单哦，赶快去推广您的店铺吧。");
                    }
                } catch (JSONException e) {
                    Log.e(MyOrderActivity.TAG, e.getMessage());
                    showTips("获取店铺订单出错。");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Errors only log and hide the progress dialog. The adapter keeps its previous
                // rows even though the buttons already show the new filter.
                Log.e(TAG, volleyError.toString());
                hideProgressDialog();
            }
        });

        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * MyOrder适配器
     */
    private class MyOrderAdapter extends ArrayAdapter<JSONObject> {

        /**
         * The row layout resource is handed to ArrayAdapter, and the given list becomes its
         * backing store.
         */
        public MyOrderAdapter(Context context, ArrayList<JSONObject> items) {
            super(context, R.layout.activity_my_order_item, items);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject obj = getItem(position);
            ViewHolder viewHolder;
            // A new row is inflated once and its view lookups are cached in a ViewHolder stored as
            // the tag. Recycled rows reuse that holder.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                // Uses attachToRoot false because the ListView adds the row itself.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.activity_my_order_item, parent, false);
                viewHolder.my_order_sn = convertView.findViewById(R.id.my_order_sn);
                viewHolder.my_order_status = convertView.findViewById(R.id.my_order_status);
                viewHolder.my_order_product_image = convertView.findViewById(R.id.my_order_product_image);
                viewHolder.my_order_product_name = convertView.findViewById(R.id.my_order_product_name);
                viewHolder.my_order_product_price = convertView.findViewById(R.id.my_order_product_price);
                viewHolder.my_order_product_counts = convertView.findViewById(R.id.my_order_product_counts);
                viewHolder.my_order_product_summary = convertView.findViewById(R.id.my_order_product_summary);
                viewHolder.my_order_recipient = convertView.findViewById(R.id.my_order_recipient);
                viewHolder.my_order_tel = convertView.findViewById(R.id.my_order_tel);
                viewHolder.my_order_addr = convertView.findViewById(R.id.my_order_addr);
                viewHolder.my_order_guest_remark = convertView.findViewById(R.id.my_order_guest_remark);
                viewHolder.my_order_seller_remark = convertView.findViewById(R.id.my_order_seller_remark);
                viewHolder.my_order_time = convertView.findViewById(R.id.my_order_time);
                viewHolder.my_order_handle = convertView.findViewById(R.id.my_order_handle);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            try {
                // isNull is true for both a missing key and JSON null, so such orders fall into
                // the unhandled branch. Handled rows use INVISIBLE, which keeps the button's space
                // in the layout.
                if (!obj.isNull("status") && obj.getInt("status") == 1) {
                    viewHolder.my_order_handle.setVisibility(View.INVISIBLE);
                    viewHolder.my_order_status.setText("已处理");
                } else {
                    viewHolder.my_order_handle.setVisibility(View.VISIBLE);
                    viewHolder.my_order_handle.setTag(obj);
                    // The listener is reset on every bind because rows are recycled. It captures
                    // this row's obj and position.
                    viewHolder.my_order_handle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Passes the prefixed label as orderSN; for example, sn "123"
                                // becomes "订单号：123" in the dialog.
                                updateOrder(obj.getString("id"), String.format("订单号：%s", obj.getString("sn")), position);
                            } catch (JSONException e) {
                                Log.e(MyOrderActivity.TAG, e.getMessage());
                            }
                        }
                    });
                    viewHolder.my_order_status.setText("未处理");
                }

                viewHolder.my_order_sn.setText(String.format("订单号：%s", obj.getString("sn")));

                // Loads the thumbnail URL fitted and center-cropped into the image view. The
                // callback only logs the outcome.
                Picasso.with(MyOrderActivity.this).load(obj.getString("thumbs_url")).fit().centerCrop().into(viewHolder.my_order_product_image, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.i(MyOrderActivity.TAG, "Picasso Success Loading Thumbnail - ");
                    }

                    @Override
                    public void onError() {
                        Log.i(MyOrderActivity.TAG, "Picasso Error Loading Thumbnail Small - ");
                    }
                });

                // The image view's tag holds the current row's object, and the click handler reads
                // it back from the view.
                viewHolder.my_order_product_image.setTag(obj);
                viewHolder.my_order_product_image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();

                        JSONObject obj = (JSONObject) v.getTag();
                        try {
                            // A null object or a missing product_id is turned into a JSONException
                            // so it shares the catch path that shows a toast.
                            if (obj == null || !obj.has("product_id")) {
                                //做异常处理
                                throw new JSONException("object is null or has no product_id ");
                            }
                            // The product id goes to ProductActivity under the key
                            // BUNDLE_KEY_PRODUCT_ID.
                            bundle.putInt("BUNDLE_KEY_PRODUCT_ID", obj.getInt("product_id"));
                            Intent i = new Intent(MyOrderActivity.this, ProductActivity.class);
                            i.putExtras(bundle);
                            MyOrderActivity.this.startActivity(i);
                        } catch (JSONException e) {
                            Log.e(MyOrderActivity.TAG, e.getMessage());
                            Toast.makeText(MyOrderActivity.this, "无法获取产品 id", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                viewHolder.my_order_product_name.setText(obj.getString("product_name"));
                viewHolder.my_order_product_counts.setText(String.format("数量：x %s", obj.getString("counts")));
                viewHolder.my_order_product_price.setText(String.format("单价：%s", obj.getString("price")));

                // A subtotal appears only when both price and count are positive. For example,
                // price "12.5" and counts "3" show "小计：37.50"; otherwise the field is cleared.
                if (obj.has("price") && obj.getDouble("price") > 0.00 && obj.has("counts") && obj.getInt("counts") > 0) {
                    double summary = obj.getDouble("price") * obj.getInt("counts");
                    viewHolder.my_order_product_summary.setText(String.format("小计：%.2f", summary));
                } else {
                    viewHolder.my_order_product_summary.setText("");
                }

                viewHolder.my_order_recipient.setText(obj.getString("name"));
                viewHolder.my_order_tel.setText(obj.getString("tel"));
                viewHolder.my_order_addr.setText(String.format("%s", obj.getString("addr")));
                viewHolder.my_order_guest_remark.setText(obj.getString("desc"));

                // A null or missing seller remark shows the "not yet handled" placeholder.
                if (obj.isNull("remark")) {
                    viewHolder.my_order_seller_remark.setText("（暂未处理订单）");
                } else {
                    viewHolder.my_order_seller_remark.setText(obj.getString("remark"));
                }


                // gmt_create must be a digit-only string of seconds. For example, "1500000000" is
                // multiplied by 1000 into milliseconds for DateFormatUtils, while a negative or
                // decimal value shows the error text.
                if (StringUtils.isNumeric(obj.getString("gmt_create"))) {
                    Long timeStamp = new Long(obj.getString("gmt_create")) * 1000;
                    viewHolder.my_order_time.setText(DateFormatUtils.format(timeStamp, "yyyy-MM-dd HH:mm:ss"));
                } else {
                    viewHolder.my_order_time.setText("下单时间错误");
                }

            } catch (Exception e) {
                // Any failure stops binding at that field. Fields after it keep whatever the
                // reused row last displayed.
                Log.e(MyOrderActivity.TAG, e.getMessage());
            }
            return convertView;
        }

         /*
         * 我的订单条目的ViewHolder
         */

        private class ViewHolder {
            /**
             * Cached child views of one row, filled once at inflation and reused on every rebind.
             */
            private TextView my_order_sn,
                    my_order_status, my_order_product_name, my_order_product_price,
                    my_order_product_counts, my_order_product_summary,
                    my_order_recipient, my_order_tel, my_order_addr, my_order_guest_remark,
                    my_order_seller_remark, my_order_time;
            private Button my_order_handle;
            private SquaredImageView my_order_product_image;
        }
    }

    /**
     * 定义自己的HttpRequest对象，该对象主要是设置表单请求体参数
     */
    private class MyOrderRequest extends JsonObjectRequest {

        /**
         * Passes the URL and the null request body straight to JsonObjectRequest. The body
         * actually sent is supplied by getBody.
         */
        public MyOrderRequest(int method, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
        }

        @Override
        public byte[] getBody() {
            return ParamsUtil.convertMap2HttpRequestParams(
                    MyOrderActivity.this.mParams.params(), getParamsEncoding());
        }

        @Override
        public String getBodyContentType() {
            // Declares a form-encoded body with a fixed utf-8 charset, to match getBody.
            return String.format("application/x-www-form-urlencoded; charset=%s", "utf-8");
        }
    }
}
