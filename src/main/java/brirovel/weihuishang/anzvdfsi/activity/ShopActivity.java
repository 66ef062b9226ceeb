/*
 * Shows one shop's details above a list of its products. onCreate builds three product adapters,
 * inflates a header holding the shop fields and two tab buttons, attaches it to the list and reads
 * the shop id from the intent extras. onStart queues a request for the shop's detail JSON. Both
 * the success and the error listener post a Message to ShopHandler, with arg1 set to 1 or -1, and
 * the handler fills the header and both adapters. onClick switches the list between the supply and
 * demand adapters, and opens the dialer, a map page, the shop site, an image viewer or product
 * detail from tags that the handler set.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weihuishang.brirovel.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.adapter.ProductListAdapter;
import brirovel.weihuishang.anzvdfsi.util.CachableJsonObjectRequest;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;
import brirovel.weihuishang.anzvdfsi.util.WeiPingTaiUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopActivity extends WeiPingTaiActivity implements View.OnClickListener {
    public static final String TAG = ShopActivity.class.getSimpleName();
    private ImageView shop_image;
    private TextView shop_name;
    private TextView shop_intro;
    private RatingBar shop_rating;
    private TextView shop_distance;
    private TextView shop_site;
    private TextView shop_tel;
    private TextView shop_addr;
    private Button shop_do_supply;
    private Button shop_do_demand;
    /**
     * Starts at the MIN_VALUE sentinel, which onCreate rejects after reading the extras.
     */
    private int mShopId = Integer.MIN_VALUE;
    public static final String BUNDLE_KEY_SHOP_ID = "BUNDLE_KEY_SHOP_ID";
    private ProductListAdapter mShopProductSupplyAdapter;
    private ProductListAdapter mShopProductDemandAdapter;
    /**
     * Never filled; each tab switch sets it on the list briefly before the real adapter.
     */
    private ProductListAdapter mEmptyAdapter;
    private ListView mShopProductItems;
    /**
     * Created in onCreate, before onStart runs, so the request listeners always find it set.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each adapter gets its own backing list, so clearing or filling one never touches the
        // others.
        mShopProductSupplyAdapter = new ProductListAdapter(this.getApplicationContext(), R.layout.fragment_product_list_item_2, new ArrayList<JSONObject>(), this);
        mShopProductDemandAdapter = new ProductListAdapter(this.getApplicationContext(), R.layout.fragment_product_list_item_2, new ArrayList<JSONObject>(), this);
        mEmptyAdapter = new ProductListAdapter(this.getApplicationContext(), R.layout.fragment_product_list_item_2, new ArrayList<JSONObject>(), this);

        setActivityTitle("店铺详情");
        mShopProductItems = getViewById(R.id.shop_product_items);
        // The supply list is shown first, matching the supply button being selected at the end of
        // onCreate.
        mShopProductItems.setAdapter(mShopProductSupplyAdapter);


        // Inflated with no parent and only the inner wrapper is added as the list header, while
        // the field views are looked up on the whole inflated view.
        final View shopHeaderView = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.activity_shop_header, null, false);
        final ViewGroup shop_header_wrapper = shopHeaderView.findViewById(R.id.shop_header_wrapper);
        mShopProductItems.addHeaderView(shop_header_wrapper);

        shop_image = shopHeaderView.findViewById(R.id.shop_image);
        shop_name = shopHeaderView.findViewById(R.id.shop_name);
        shop_intro = shopHeaderView.findViewById(R.id.shop_intro);
        shop_rating = shopHeaderView.findViewById(R.id.shop_rating);
        shop_distance = shopHeaderView.findViewById(R.id.shop_distance);
        shop_site = shopHeaderView.findViewById(R.id.shop_site);
        shop_tel = shopHeaderView.findViewById(R.id.shop_tel);
        shop_addr = shopHeaderView.findViewById(R.id.shop_addr);
        shop_do_supply = shopHeaderView.findViewById(R.id.shop_do_supply);
        shop_do_demand = shopHeaderView.findViewById(R.id.shop_do_demand);

        shop_do_supply.setOnClickListener(this);
        shop_do_demand.setOnClickListener(this);


        // Requires non-null extras; the shop id is the only input the request URL needs.
        mShopId = this.getIntent().getExtras().getInt(BUNDLE_KEY_SHOP_ID);
        if (mShopId == Integer.MIN_VALUE) {
            throw new RuntimeException("shop id param is null or empty.");
        }
        mHandler = new ShopHandler();

        shop_do_supply.setSelected(Boolean.TRUE);

    }


    /**
     * Reads arg1: 1 means msg.obj is the response object, with an "info" object and the arrays
     * "product_s_list" and "product_d_list"; any other value shows the error toast. A missing key
     * throws JSONException partway through, so fields set before it keep their new values and
     * later ones stay as they were.
     */
    private final class ShopHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ImageLoader imageLoader = ImageLoader.getInstance();
            if (msg.arg1 == 1) {
                try {
                    final JSONObject shop = (JSONObject) msg.obj;
                    final JSONObject shopInfo = shop.getJSONObject("info");

                    imageLoader.displayImage(shopInfo.getString("thumbs_url"), shop_image);
                    shop_name.setText(shopInfo.getString("name"));
                    shop_intro.setText(shopInfo.getString("intro"));
                    shop_rating.setRating(shopInfo.getInt("star"));
                    // The saved location may be null when none was stored; both location strings
                    // go to shopDis to build the distance text.
                    final String myLocation = SharedPrefUtil.get(getApplicationContext(), "PREFS_KEY_LOCATION", null);
                    final String shopDisStr = WeiPingTaiUtil.shopDis(shopInfo.getString("location"), myLocation);
                    shop_distance.setText(shopDisStr);
                    shop_site.setText(shopInfo.getString("site_url"));
                    shop_tel.setText(shopInfo.getString("tel"));
                    // The parts are joined with no separator, e.g. "A", "B", "C", "D" gives
                    // "ABCD".
                    shop_addr.setText(String.format("%s%s%s%s", shopInfo.getString("province"), shopInfo.getString("city"), shopInfo.getString("country"), shopInfo.getString("addr")));

                    // The whole info object becomes the tag, so onClick reads tel, location, name,
                    // addr and site_url from it. Click listeners are attached only after a
                    // successful load, so until then tapping these views does nothing.
                    shop_site.setTag(shopInfo);
                    shop_site.setOnClickListener(ShopActivity.this);
                    shop_addr.setTag(shopInfo);
                    shop_addr.setOnClickListener(ShopActivity.this);
                    shop_tel.setTag(shopInfo);
                    shop_tel.setOnClickListener(ShopActivity.this);

                    shop_image.setOnClickListener(ShopActivity.this);
                    // The image URL is the tag that onClick hands to the image viewer.
                    shop_image.setTag(shopInfo.getString("thumbs_url"));

                    // Clearing before addAll makes each fetch replace the rows instead of adding
                    // to them; onStart fetches again every time the activity starts.
                    mShopProductSupplyAdapter.clear();
                    mShopProductSupplyAdapter.addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(shop.getJSONArray("product_s_list")));
                    mShopProductDemandAdapter.clear();
                    mShopProductDemandAdapter.addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(shop.getJSONArray("product_d_list")));

                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(ShopActivity.this.getApplicationContext(), "请求异常，", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ShopActivity.this.getApplicationContext(), "请求异常，", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    protected int menusKeys() {
        // Offers only the close entry in the menu.
        return MENU_ID_CLOSE.key;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Builds the detail URL from the host and token stored in app metadata plus the shop id;
        // the null body makes it a plain fetch. Because this runs in onStart, coming back to the
        // screen refetches.
        final JsonObjectRequest request = new CachableJsonObjectRequest(String.format("%s/index.php?g=Wap&m=Platform&a=shop_detail&token=%s&id=%d&is_bee=1", WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN"), mShopId),
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                final Message msg = mHandler.obtainMessage();
                msg.obj = jsonObject;
                // arg1 = 1 tells ShopHandler that obj holds the response JSON.
                msg.arg1 = 1;
                mHandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                final Message msg = mHandler.obtainMessage();
                // The error text goes into obj, but the handler only checks arg1 and shows a fixed
                // toast.
                msg.obj = volleyError.getMessage();
                msg.arg1 = -1;
                mHandler.sendMessage(msg);
            }
        });

        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_shop;
    }


    /**
     * Dispatches on view identity; each branch returns, so only one action runs per click.
     */
    @Override
    public void onClick(View v) {
        if (v == shop_do_supply) {
            // The list is first switched to the empty adapter and then to the real one.
            mShopProductItems.setAdapter(mEmptyAdapter);
            mEmptyAdapter.notifyDataSetChanged();

            mShopProductItems.setAdapter(mShopProductSupplyAdapter);
            mShopProductSupplyAdapter.notifyDataSetChanged();

            shop_do_supply.setSelected(Boolean.TRUE);
            shop_do_demand.setSelected(Boolean.FALSE);
            return;
        }

        if (v == shop_do_demand) {
            mShopProductItems.setAdapter(mEmptyAdapter);
            mEmptyAdapter.notifyDataSetChanged();
            // With no demand items the list stays on the empty adapter and a toast is shown, but
            // the demand button is still marked selected below.
            if (mShopProductDemandAdapter.getCount() > 0) {
                mShopProductItems.setAdapter(mShopProductDemandAdapter);
                mShopProductDemandAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this.getApplicationContext(), "商家没有发布求购信息", Toast.LENGTH_SHORT).show();
            }

            shop_do_supply.setSelected(Boolean.FALSE);
            shop_do_demand.setSelected(Boolean.TRUE);

            return;
        }

        if (v == shop_tel) {
            // The call is tried only when canCall passes; the tag is always set by then, because
            // the listener is attached together with it.
            if (!WeiPingTaiUtil.canCall(this)) {
                Toast.makeText(this, "您的手机 SIM 卡错误，无法拨打电话", Toast.LENGTH_SHORT).show();
            } else {
                final JSONObject obj = (JSONObject) v.getTag();
                if (obj.has("tel")) {
                    try {
                        final Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", obj.getString("tel"))));
                        this.startActivity(intent);
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage());
                        Toast.makeText(this, "商户未设置联系方式", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "商户未设置联系方式", Toast.LENGTH_SHORT).show();
                }
            }


            return;
        } else if (v == shop_addr) {
            final JSONObject obj = (JSONObject) v.getTag();
            try {
                String baiduMapLocation;
                // The location must split on commas into exactly two parts, e.g. "12.3,45.6" gives
                // ["12.3","45.6"].
                if (obj.has("location") && obj.getString("location").indexOf(',') != -1 && obj.getString("location").split(",").length == 2) {
                    String[] locations = obj.getString("location").split(",");
                    // The second part goes first, so the example yields "45.6,12.3". Name and
                    // address are URL-encoded as UTF-8; an encoding error or a missing key falls
                    // to the catch, which shows the same no-coordinates toast.
                    baiduMapLocation = String.format("http://api.map.baidu.com/marker?location=%s,%s&title=%s&content=%s&output=html",
                            locations[1], locations[0], URLEncoder.encode(obj.getString("name"), "UTF-8"), URLEncoder.encode(obj.getString("addr"), "UTF-8"));
                    final Intent i = new Intent(this, WebViewActivity.class);
                    final Bundle b = new Bundle();
                    b.putString("BUNDLE_KEY_URL", baiduMapLocation);
                    i.putExtras(b);
                    this.startActivity(i);
                } else {
                    Toast.makeText(this, "商户未设置地理坐标", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(this, "商户未设置地理坐标", Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (v == shop_site) {
            final JSONObject obj = (JSONObject) v.getTag();
            try {
                // A present but empty site_url still opens the web view.
                if (obj.has("site_url")) {
                    final Intent i = new Intent(this, WebViewActivity.class);
                    final Bundle b = new Bundle();
                    b.putString("BUNDLE_KEY_URL", obj.getString("site_url"));
                    i.putExtras(b);
                    this.startActivity(i);
                } else {
                    Toast.makeText(this, "商户未设置网址", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                Toast.makeText(this, "商户未设置网址", Toast.LENGTH_SHORT).show();
            }
            return;
        } else if (v == shop_image) {
            Intent viewerIntent = new Intent(this, ImageViewerActivity.class);
            Bundle bundle = new Bundle();

            ArrayList<String> imageUrls = new ArrayList<String>();
            imageUrls.add((String) v.getTag());
            // The single thumbnail URL is sent as a one-element list.
            bundle.putStringArrayList("com.github.snowdream.android.apps.imageviewer.IMAGES", imageUrls);

            viewerIntent.putExtras(bundle);
            startActivity(viewerIntent);

            return;
        } else if (v.getId() == R.id.product_buy) {
            gotoProductDetail((JSONObject) v.getTag());
        }
    }
}
