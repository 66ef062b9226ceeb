/*
 * Shows the signed-in user's own shop and its supply and demand product lists. Each time it
 * becomes visible it makes two chained network calls: requestMyShopId fetches a shop id, then
 * requestShopDetail fetches the shop JSON, fills the list header and reloads both product
 * adapters. When the id is blank or the id request fails, a touch-swallowing login mask covers the
 * page. All clicks go through one onClick: header buttons, the row delete and buy buttons (matched
 * by view id), and login, publish and edit launches. Results from those launched screens start the
 * two-step load again.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.activity.LoginActivity;
import brirovel.weihuishang.anzvdfsi.activity.MyOrderActivity;
import brirovel.weihuishang.anzvdfsi.activity.PublishActivity;
import brirovel.weihuishang.anzvdfsi.activity.ShopEditActivity;
import brirovel.weihuishang.anzvdfsi.adapter.ProductListAdapter;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;
import brirovel.weihuishang.anzvdfsi.util.WeiPingTaiUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as a list header plus two switchable product lists; the shared state is mMyShop, the three
 * adapters and the selected flag on the two toggle buttons.
 */
public class Home4Fra extends BaseFragment implements View.OnClickListener {
    /**
     * Simple class name; the field is public, static and not final.
     */
    public static String FRAGMENT_TAG = Home4Fra.class.getSimpleName();

    private ViewGroup shop_goto_edit;
    private ViewGroup shop_goto_order;
    private ViewGroup shop_goto_publish_1;
    private ViewGroup shop_goto_publish_2;
    private Button shop_do_supply;
    private Button shop_do_demand;

    private ListView mShopProductItems;
    /**
     * The supply and demand adapters keep their rows between reloads, so switching tabs needs no
     * new request.
     */
    private ProductListAdapter mShopProductSupplyAdapter;
    private ProductListAdapter mShopProductDemandAdapter;
    /**
     * Never filled; the list is pointed at it while switching tabs, so a tab with no data shows no
     * rows.
     */
    private ProductListAdapter mEmptyAdapter;

    /**
     * Set only from "session_shop" in a parsed detail response, and null until one arrives; shop
     * editing checks it.
     */
    private JSONObject mMyShop;

    private ImageView shop_image;
    private TextView shop_name;
    private TextView shop_intro;
    private RatingBar shop_rating;
    private TextView shop_distance;
    private TextView shop_site;
    private TextView shop_tel;
    private TextView shop_addr;

    private Button myshop_goto_login;
    private RelativeLayout myshop_goto_login_mask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setContentView(R.layout.index_4);

        // Each of the three adapters owns its own empty list and uses the same row layout. Each
        // gets this fragment, whose onClick handles the row buttons by id.
        mShopProductSupplyAdapter = new ProductListAdapter(
                getApplicationContext(), R.layout.index_4_product_item,
                new ArrayList<JSONObject>(), this);
        mShopProductDemandAdapter = new ProductListAdapter(
                getApplicationContext(), R.layout.index_4_product_item,
                new ArrayList<JSONObject>(), this);
        mEmptyAdapter = new ProductListAdapter(getApplicationContext(),
                R.layout.index_4_product_item, new ArrayList<JSONObject>(),
                this);

        myshop_goto_login_mask = getViewById(R.id.myshop_goto_login_mask);
        // Swallow touches so the content below the login mask stays inert
        myshop_goto_login_mask.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        myshop_goto_login = getViewById(R.id.myshop_goto_login);
        myshop_goto_login.setOnClickListener(this);

        mShopProductItems = getViewById(R.id.shop_product_items);
        // Supply is attached first to match shop_do_supply being selected at the end of this
        // method.
        mShopProductItems.setAdapter(mShopProductSupplyAdapter);
        // The header is inflated with no parent, and its fields are found on shopHeaderView, so
        // they live inside the added header and scroll with the products.
        View shopHeaderView = inflater.inflate(R.layout.index_4_header, null,
                false);
        ViewGroup shop_header_wrapper = shopHeaderView.findViewById(R.id.shop_header_wrapper);
        mShopProductItems.addHeaderView(shop_header_wrapper);

        shop_image = shopHeaderView.findViewById(R.id.shop_image);
        shop_name = shopHeaderView.findViewById(R.id.shop_name);
        shop_intro = shopHeaderView.findViewById(R.id.shop_intro);
        shop_rating = shopHeaderView.findViewById(R.id.shop_rating);
        shop_distance = shopHeaderView
                .findViewById(R.id.shop_distance);
        shop_site = shopHeaderView.findViewById(R.id.shop_site);
        shop_tel = shopHeaderView.findViewById(R.id.shop_tel);
        shop_addr = shopHeaderView.findViewById(R.id.shop_addr);
        shop_goto_publish_1 = shopHeaderView
                .findViewById(R.id.shop_goto_publish_1);
        shop_goto_publish_2 = shopHeaderView
                .findViewById(R.id.shop_goto_publish_2);
        shop_do_supply = shopHeaderView.findViewById(R.id.shop_do_supply);
        shop_do_demand = shopHeaderView.findViewById(R.id.shop_do_demand);
        shop_goto_edit = shopHeaderView.findViewById(R.id.shop_goto_edit);
        shop_goto_order = shopHeaderView.findViewById(R.id.shop_goto_order);

        shop_do_supply.setOnClickListener(this);
        shop_do_demand.setOnClickListener(this);
        shop_goto_edit.setOnClickListener(this);
        shop_goto_order.setOnClickListener(this);
        shop_goto_publish_1.setOnClickListener(this);
        shop_goto_publish_2.setOnClickListener(this);

        // The selected flag on the two buttons is the only record of which tab is active; detail
        // loading and delete read it to pick an adapter.
        shop_do_supply.setSelected(Boolean.TRUE);
        return mContentView;
    }

    /**
     * isVisible() is false for a fragment hidden by a transaction, so a hidden tab does not fetch
     * on resume; onHiddenChanged covers it when it is shown again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isVisible()) {
            requestMyShopId();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            requestMyShopId();
        }
    }

    @Override
    protected String getFragmentTitle() {
        return "我的店铺";
    }

    /**
     * First step of the load chain. The plain-text response body is taken as the shop id. A
     * non-blank id goes to requestShopDetail, which keeps the progress dialog up with a new
     * message. With host H and token T, the URL is
     * "H/index.php?g=Wap&m=Platform&a=logined&token=T&is_bee=1".
     */
    private void requestMyShopId() {
        showProgressDialog("正在获取您的登录信息");
        StringRequest myShopIdRequest = new StringRequest(Request.Method.GET,
                String.format("%s/index.php?g=Wap&m=Platform&a=logined&token=%s&is_bee=1",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData(
                                "WEIPINGTAI_APP_TOKEN")),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String shopId) {
                        // isNotBlank also rejects null and whitespace-only bodies, so these count
                        // as not signed in and bring up the mask.
                        if (StringUtils.isNotBlank(shopId)) {
                            requestShopDetail(shopId);
                        } else {
                            myshop_goto_login_mask.setVisibility(View.VISIBLE);
                            hideProgressDialog();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // Any network or HTTP failure is treated the same as not being signed in.
                        Log.e(TAG, volleyError.toString());
                        myshop_goto_login_mask.setVisibility(View.VISIBLE);
                        hideProgressDialog();
                    }
                });

        WeiPingTaiApplication.getInstance().getRequestQueue()
                .add(myShopIdRequest);
    }

    /**
     * Second step of the chain. The shop id is put into the URL as-is, after the host and token
     * from application metadata.
     */
    private void requestShopDetail(String shopId) {
        showProgressDialog("正在获取您的店铺信息");
        JsonObjectRequest request = new JsonObjectRequest(String.format(
                "%s/index.php?g=Wap&m=Platform&a=shop_detail&token=%s&id=%s&is_bee=1",
                WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"), WeiPingTaiApplication.getInstance()
                        .getMetaData("WEIPINGTAI_APP_TOKEN"), shopId), null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject shop) {
                        // If the fragment has been detached by the time the response arrives, no
                        // view is touched and the dialog is left as it is.
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            ImageLoader imageLoader = ImageLoader.getInstance();
                            // Without "session_shop" nothing is filled in and the mask keeps its
                            // current visibility; only the dialog is hidden.
                            if (shop.has("session_shop")) {
                                mMyShop = shop.getJSONObject("session_shop");
                                // Every key read from "info" with getString/getInt is required. A
                                // missing key throws, leaving the header partly filled and the
                                // mask unchanged.
                                JSONObject shopInfo = shop.getJSONObject("info");
                                imageLoader.displayImage(
                                        shopInfo.getString("thumbs_url"),
                                        shop_image);
                                shop_name.setText(shopInfo.getString("name"));
                                shop_intro.setText(shopInfo.getString("intro"));
                                // The star value is read as an int, so the bar shows whole stars
                                // only.
                                shop_rating.setRating(shopInfo.getInt("star"));
                                
                                // The saved location may be null when none was stored; it is
                                // passed to shopDis as it is.
                                String myLocation = SharedPrefUtil.get(getApplicationContext(),
                                        "PREFS_KEY_LOCATION", null);
                                String shopDisStr = WeiPingTaiUtil.shopDis(shopInfo.getString("location"), myLocation);
                                shop_distance.setText(shopDisStr);
                                shop_site.setText(shopInfo.getString("site_url"));
                                shop_tel.setText(shopInfo.getString("tel"));
                                // The four parts are joined with no separator, e.g. "P", "C", "D",
                                // "12 X Rd" becomes "PCD12 X Rd".
                                shop_addr.setText(String.format("%s%s%s%s",
                                        shopInfo.getString("province"),
                                        shopInfo.getString("city"),
                                        shopInfo.getString("country"),
                                        shopInfo.getString("addr")));
                                
                                // The site, address and phone views carry the whole info object as
                                // their tag; the image carries only its thumbnail URL.
                                shop_site.setTag(shopInfo);
                                shop_site.setOnClickListener(Home4Fra.this);
                                shop_addr.setTag(shopInfo);
                                shop_addr.setOnClickListener(Home4Fra.this);
                                shop_tel.setTag(shopInfo);
                                shop_tel.setOnClickListener(Home4Fra.this);
                                shop_image.setOnClickListener(Home4Fra.this);
                                shop_image.setTag(shopInfo.getString("thumbs_url"));

                                // isNull is true for a missing key or a JSON null. In that case
                                // the old list is kept rather than cleared, so stale products stay
                                // until a response includes the key.
                                if (!shop.isNull("product_s_list")) {
                                    mShopProductSupplyAdapter.clear();
                                    mShopProductSupplyAdapter
                                            .addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(shop
                                                    .getJSONArray("product_s_list")));
                                }
                                if (!shop.isNull("product_d_list")) {
                                    mShopProductDemandAdapter.clear();
                                    mShopProductDemandAdapter
                                            .addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(shop
                                                    .getJSONArray("product_d_list")));
                                }
                                // Only the adapter of the selected tab is notified here.
                                if (shop_do_supply.isSelected()) {
                                    mShopProductSupplyAdapter
                                            .notifyDataSetChanged();
                                } else if (shop_do_demand.isSelected()) {
                                    mShopProductDemandAdapter
                                            .notifyDataSetChanged();
                                }
                                
                                // The mask comes down only when the whole response parsed without
                                // error.
                                myshop_goto_login_mask.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                        }
                        // Runs after both success and JSONException, so the dialog never stays up
                        // after a parse failure.
                        hideProgressDialog();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure the header, lists and mask keep whatever state they had
                        // before.
                        Log.e(TAG, volleyError.toString());
                        hideProgressDialog();
                    }
                });
        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    /**
     * Only passes its constructor arguments on to StringRequest.
     */
    private final class MyShopIdRequest extends StringRequest {
        public MyShopIdRequest(int method, String url, Response.Listener<String> listener,
                Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }
    }

    /**
     * Passes every message to the base Handler's handleMessage.
     */
    private class MyShopHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    }

    private void gotoMyOrder(View view) {
        Intent intent = new Intent(getApplicationContext(),
                MyOrderActivity.class);
        startActivity(intent);
    }

    /**
     * Request code 2 is the one onActivityResult treats as a login result.
     */
    private void gotoLogin(View view) {
       Intent intent = new Intent(getApplicationContext(),
                LoginActivity.class);
        startActivityForResult(intent, 2);
    }

    /**
     * Fixed views are matched by reference first. Product-row buttons are matched by id, because
     * each row has its own instance, and they carry their product JSONObject as tag.
     */
    @Override
    public void onClick(View v) {
        if (v == myshop_goto_login) {
            gotoLogin(v);
        } else if (v == shop_do_supply) {
            // The empty adapter is attached before the real one, which mirrors the demand branch;
            // here the supply adapter is always re-attached, even when empty.
            mShopProductItems.setAdapter(mEmptyAdapter);
            mEmptyAdapter.notifyDataSetChanged();
            mShopProductItems.setAdapter(mShopProductSupplyAdapter);
            mShopProductSupplyAdapter.notifyDataSetChanged();
            shop_do_supply.setSelected(Boolean.TRUE);
            shop_do_demand.setSelected(Boolean.FALSE);
        } else if (v == shop_do_demand) {
            mShopProductItems.setAdapter(mEmptyAdapter);
            mEmptyAdapter.notifyDataSetChanged();
            // With no demand items the list stays on the empty adapter and a toast is shown, yet
            // demand is still marked selected. A later reload notifies the demand adapter without
            // attaching it; tapping the button again attaches it.
            if (mShopProductDemandAdapter.getCount() > 0) {
                mShopProductItems.setAdapter(mShopProductDemandAdapter);
                mShopProductDemandAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getApplicationContext(), "您还没有发布求购信息",
                        Toast.LENGTH_SHORT).show();
            }
            shop_do_supply.setSelected(Boolean.FALSE);
            shop_do_demand.setSelected(Boolean.TRUE);
        } else if (v == shop_goto_edit) {
            // The shop JSON is passed to the edit screen as a string extra; without a loaded shop
            // only a toast is shown.
            if (mMyShop != null && !StringUtils.isEmpty(mMyShop.toString())) {
                Intent intent = new Intent(getApplicationContext(),
                        ShopEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("BUNDLE_KEY_SHOP_INFO", mMyShop.toString());
                intent.putExtras(bundle);
                startActivityForResult(intent, ShopEditActivity.REQUEST_KEY_SHOP_EDIT);
            } else {
                Toast.makeText(getApplicationContext(), "请先登录店铺", Toast.LENGTH_SHORT).show();
            }
        } else if (v== shop_goto_order) {
            gotoMyOrder(shop_goto_order);
        } else if (v == shop_goto_publish_1) {
            Intent intent = new Intent(getApplicationContext(),
                    PublishActivity.class);
            Bundle bundle = new Bundle();
            // Type 1 and type 2 share one request code, so both publish results are handled alike
            // in onActivityResult.
            bundle.putInt("BUNDLE_KEY_PUBLISH_TYPE", 1);
            intent.putExtras(bundle);
            startActivityForResult(intent, PublishActivity.REQUEST_KEY_PUBLISH);
        } else if (v == shop_goto_publish_2) {
            Intent intent = new Intent(getApplicationContext(),
                    PublishActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("BUNDLE_KEY_PUBLISH_TYPE", 2);
            intent.putExtras(bundle);
            startActivityForResult(intent, PublishActivity.REQUEST_KEY_PUBLISH);
        } else if (v.getId() == R.id.product_del) {
            try {
                // The tag must be a product JSONObject with an integer "id". A missing or
                // non-integer id throws JSONException and shows the failure tip without sending
                // anything.
                final JSONObject productObj = (JSONObject) v.getTag();
                final int productId = productObj.getInt("id");
                // The id is formatted with %d, e.g. id 42 gives
                // "...a=product_delete&token=T&id=42&is_bee=1".
                StringRequest request = new StringRequest(String.format(
                        "%s/index.php?g=Wap&m=Platform&a=product_delete&token=%s&id=%d&is_bee=1",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN"),
                        productId), new Response.Listener<String>() {

                    @Override
                    public void onResponse(String s) {
                        if (getActivity() == null) {
                            return;
                        }
                        hideProgressDialog();
                        try {
                            JSONObject result = new JSONObject(s);
                            // Success requires "status" equal to 1. Any other reply shows its
                            // "message"; if that key is missing too, the catch below shows the
                            // parse error instead.
                            if (result != null && result.has("status")
                                    && result.getInt("status") == 1) {
                                showTips("删除成功");
                                // The row is removed from the adapter of the currently selected
                                // tab, not from the one it was loaded into.
                                if (shop_do_supply.isSelected()) {
                                    mShopProductSupplyAdapter.remove(productObj);
                                } else if (shop_do_demand.isSelected()) {
                                    mShopProductDemandAdapter.remove(productObj);
                                }
                            } else {
                                showTips("删除失败，" + result.getString("message"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            showTips("删除失败，" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(
                            VolleyError volleyError) {
                        Log.e(TAG,
                                volleyError.toString());
                        // The error is logged even when detached; only the UI work is skipped.
                        if (getActivity() == null) {
                            return;
                        }
                        showTips("删除失败，" + volleyError.toString());
                        hideProgressDialog();
                    }
                });
                WeiPingTaiApplication.getInstance().getRequestQueue().add(request);

            } catch (JSONException e) {
                showTips("删除失败");
            }
        } else if (v.getId() == R.id.product_buy) {
            // The buy button's tag is the product JSONObject for that row.
            JSONObject productObj = (JSONObject) v.getTag();
            gotoProductDetail(productObj);
        }
    }

    /**
     * Each of the three handled results reloads through requestMyShopId when OK; canceled results
     * and other codes do nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (2 == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // On RESULT_OK the login screen must return extras; if "BUNDLE_KEY_LOGIN" is
                // absent, getBoolean gives false and nothing reloads.
                boolean result = data.getExtras().getBoolean("BUNDLE_KEY_LOGIN");
                if (result == Boolean.TRUE) {
                    requestMyShopId();
                }
            }
        } else if (PublishActivity.REQUEST_KEY_PUBLISH == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                requestMyShopId();
            }
        } else if (ShopEditActivity.REQUEST_KEY_SHOP_EDIT == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                requestMyShopId();
            }
        }
    }

}
