/*
 * Shows one product's details, fetched from the platform server by the id passed in the start
 * intent. Each onResume queues a cacheable request. Both its success and failure listeners post a
 * MSG_PRODUCT_FINISHED message to ProductHandler, which fills the views and hides the progress
 * dialog. The handler also stores the product in mProduct and puts the image URL, shop phone and
 * detail page URL in view tags. onClick and gotoOrder read that state, so those actions only work
 * after a successful load.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.util.CachableJsonObjectRequest;
import brirovel.weihuishang.anzvdfsi.view.SquaredImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends WeiPingTaiActivity implements View.OnClickListener {

    public static final String TAG = ProductActivity.class.getSimpleName();

    /**
     * Int extra holding the product id; a value of 0 counts as missing.
     */
    public static final String BUNDLE_KEY_PRODUCT_ID = "BUNDLE_KEY_PRODUCT_ID";

    /**
     * Message code posted by both fetch listeners; arg1 tells success (1) from failure (-1).
     */
    private static final int MSG_PRODUCT_FINISHED = 1;

    private SquaredImageView mProductImg;
    private Button mProductShare;
    private TextView mProductName;
    private TextView mProductPrice;
    private TextView mProductShipment;
    private TextView mProductSales;
    private TextView mProductHits;
    private TextView mProductIntro;
    private TextView mProductShopName;
    private TextView mProductShopTel;
    private Button mProductBuy;
    private Button mProductDetail;

    private int mProductId = 0;

    /**
     * Null until the handler parses a reply; gotoOrder refuses to continue while it is null.
     */
    private JSONObject mProduct;

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity.
     */
    private ProductHandler mHandler = new ProductHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProductImg = getViewById(R.id.product_img);
        mProductShare = getViewById(R.id.product_share);
        mProductName = getViewById(R.id.product_name);
        mProductPrice = getViewById(R.id.product_price);
        mProductShipment = getViewById(R.id.product_shipment);
        mProductSales = getViewById(R.id.product_sales);
        mProductHits = getViewById(R.id.product_hits);
        mProductIntro = getViewById(R.id.product_intro);
        mProductShopName = getViewById(R.id.product_shop_name);
        mProductShopTel = getViewById(R.id.product_shop_tel);
        mProductBuy = getViewById(R.id.product_buy);
        mProductDetail = getViewById(R.id.prouct_do_show_detail);

        mProductImg.setOnClickListener(this);
        mProductShare.setOnClickListener(this);
        mProductShopTel.setOnClickListener(this);
        mProductDetail.setOnClickListener(this);

        // Bundle.getInt returns 0 for an absent key, so a missing id fails here instead of
        // requesting product 0.
        mProductId = this.getIntent().getExtras().getInt(BUNDLE_KEY_PRODUCT_ID);
        if (mProductId == 0) {
            throw new RuntimeException("mProductId is empty, can't not load product detail.");
        }
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.key;
    }

    @Override
    public void onResume() {
        super.onResume();

        fetch(mProductId);

    }

    /**
     * Both outcomes go through mHandler. Success carries the JSONObject in obj, and failure
     * carries the Volley error message string.
     */
    private void fetch(int id) {
        showProgressDialog();

        JsonObjectRequest request = new CachableJsonObjectRequest(String.format("%s/index.php?g=Wap&m=Platform&a=product_detail&id=%d&token=%s&is_bee=1", WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"), id, WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN")), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_PRODUCT_FINISHED;
                msg.obj = jsonObject;
                msg.arg1 = 1;
                mHandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Message msg = mHandler.obtainMessage();
                msg.what = MSG_PRODUCT_FINISHED;
                msg.obj = volleyError.getMessage();
                msg.arg1 = -1;
                mHandler.sendMessage(msg);
            }
        });

        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_product;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.product_img:
                Intent viewerIntent = new Intent(this, ImageViewerActivity.class);
                Bundle bundle = new Bundle();
                ArrayList<String> array = new ArrayList<String>();
                array.add((String)v.getTag());
                bundle.putStringArrayList("com.github.snowdream.android.apps.imageviewer.IMAGES", array);
                viewerIntent.putExtras(bundle);
                startActivity(viewerIntent);
                break;
            case R.id.prouct_do_show_detail:
                String url = (String)v.getTag();
                // The detail URL tag is set only after a product has been parsed.
                if (url == null) {
                    showTips("请等待商品加载完成…");
                    break;
                }
                Intent i = new Intent(this, WebViewActivity.class);
                Bundle b = new Bundle();
                b.putString("BUNDLE_KEY_URL", url);
                i.putExtras(b);

                startActivity(i);
                break;
            case R.id.product_shop_tel:
                String tel = (String)v.getTag();
                // An empty "shoptel" value from the server lands here as well as a tag that was
                // never set.
                if(tel == null || tel.isEmpty()) {
                    Toast.makeText(this, "商户没有设置电话号码", Toast.LENGTH_SHORT).show();
                } else {
                    // ACTION_CALL places the call directly instead of only opening the dialer.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", tel)));
                    startActivity(intent);
                }
                break;
        }
    }

    /**
     * Passes the whole product as a JSON string, which OrderActivity parses again to get its "id"
     * and "name".
     */
    public void gotoOrder(View view) {
        if (mProduct == null) {
            showTips("请等待商品加载完成…");
        } else {
            Intent i = new Intent(this, OrderActivity.class);

            Bundle bundle = new Bundle();
            bundle.putString(OrderActivity.BUNDLE_KEY_ORDER_PRODUCT, mProduct.toString());
            i.putExtras(bundle);

            startActivity(i);

        }


    }

    /**
     * Fills the screen from the fetch result. Since every fetch ends here, it is also where the
     * progress dialog is hidden.
     */
    private class ProductHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PRODUCT_FINISHED:
                    if (msg.arg1 == 1) { // success
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        try {
                            // mProduct is assigned before the other fields are read. If a later
                            // key is missing, ordering still works, views filled before that key
                            // keep their values, and the rest are skipped.
                            mProduct = ((JSONObject)msg.obj).getJSONObject("product");
                            imageLoader.displayImage(mProduct.getString("thumbs_url"), mProductImg);
                            mProductImg.setTag(mProduct.getString("thumbs_url"));
                            mProductName.setText(mProduct.getString("name"));
                            mProductPrice.setText(mProduct.getString("price"));
                            mProductShipment.setText("店家包邮");
                            mProductSales.setText("分类：" + mProduct.getString("typename"));
                            mProductHits.setText("热度：" + mProduct.getString("hits"));
                            mProductIntro.setText(mProduct.getString("intro"));
                            mProductShopName.setText(mProduct.getString("shopname"));
                            mProductShopTel.setText(mProduct.getString("shoptel"));
                            mProductShopTel.setTag(mProduct.getString("shoptel"));
                            // Detail page URL with only_desc=1, built from the product's numeric
                            // "id" and the same host and token as the fetch.
                            String url = String.format("%s/index.php?g=Wap&m=Platform&a=product_detail&token=%s&id=%d&only_desc=1", WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"), WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN"), mProduct.getInt("id"));
                            mProductDetail.setTag(url);

                            setActivityTitle(mProduct.getString("name"));
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            Toast.makeText(getApplicationContext(), "服务器错误", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "服务器错误", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            // Runs for success, parse failure and network failure alike, so the dialog from fetch
            // never stays open.
            hideProgressDialog();

            super.handleMessage(msg);
        }
    }
}
