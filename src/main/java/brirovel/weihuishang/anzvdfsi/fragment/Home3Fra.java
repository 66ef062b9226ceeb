/*
 * Shows a list of shops with a promotion slider and an area button bar in the header and a
 * next-page button in the footer. It loads shops either page by page for a district or all at once
 * near the location saved in shared preferences. fetch builds the URL and queues a Volley request,
 * and both of its callbacks post a message to ShopListHandler. On the main thread the handler
 * fills the adapter and the slider, moves mPage forward and stops the progress and refresh
 * indicators. mPage, mAreaId and mIsNearByShops are shared by every entry point, and all of them
 * except the footer button reset mPage to PAGE_START before fetching.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.gson.Gson;
import com.weihuishang.brirovel.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.activity.AreaActivity;
import brirovel.weihuishang.anzvdfsi.activity.ShopActivity;
import brirovel.weihuishang.anzvdfsi.activity.WebViewActivity;
import brirovel.weihuishang.anzvdfsi.activity.WeiPingTaiActivity;
import brirovel.weihuishang.anzvdfsi.adapter.ShopListAdapter;
import brirovel.weihuishang.anzvdfsi.util.CachableJsonObjectRequest;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;
import brirovel.weihuishang.anzvdfsi.util.WeiPingTaiUtil;
import brirovel.weihuishang.anzvdfsi.view.GeneralSwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home3Fra extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        BaseSliderView.OnSliderClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {
    public static String FRAGMENT_TAG = Home3Fra.class.getSimpleName();
    /**
     * Only the presence of a non-null string under this key is checked in onCreate. fetch takes
     * the actual location from shared preferences, not from this argument.
     */
    public static String BUNDLE_KEY_LOCATION_JSON_STR = "BUNDLE_KEY_LOCATION_JSON_STR";
    private Button mAbsListviewNextPage;

    private ShopListAdapter mShopListAdapter;
    /**
     * Tags both success and failure messages from fetch, and arg1 tells them apart.
     */
    private static final int MSG_SHOPLIST_FINISHED = 1;
    private ShopListHandler mHandler;
    private ListView mShopListItems;
    private LinearLayout mIndex3ShopAreas;
    private GeneralSwipeRefreshLayout mShopListContainer;
    private static final int PAGE_START = 1;
    /**
     * Holds the next page to request. After a successful answer the handler sets it to the
     * answered page plus one, so the footer button continues from there.
     */
    private int mPage = PAGE_START;
    /**
     * Sent as districtid. It is set back to 0 when the area picker returns an empty selection.
     */
    private int mAreaId = 0;
    private SliderLayout mIndex3ShopPager;
    // 判断是否是显示附近的商铺
    private Boolean mIsNearByShops = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list starts empty and is filled only by ShopListHandler. Row buttons report clicks
        // to this fragment, and their view tags carry the shop data that onClick reads.
        mShopListAdapter = new ShopListAdapter(getActivity(), new ArrayList<>(), this);
        mShopListAdapter.setOnClickListener(this);
        // Handler() binds to the Looper of the thread running onCreate, which is the main thread,
        // so handleMessage can touch views.
        mHandler = new ShopListHandler();


        if (getArguments() != null) {
            // 决定是否需要显示附近的商铺
            if (null != getArguments().getString(BUNDLE_KEY_LOCATION_JSON_STR)) {
                mIsNearByShops = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.index_3);

        Spinner shop_district_selector = (Spinner) getMenu(WeiPingTaiActivity.MENU_ID_SHOP_DISTRICT);
        // Position 1 means nearby shops and position 0 means all shops, matching the branches of
        // the listener below. Any other position is ignored.
        shop_district_selector.setSelection(mIsNearByShops ? 1 : 0, false);
        shop_district_selector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 选中全部
                if (position == 0) {
                    // mAreaId is kept, so switching back to all shops still applies the last
                    // chosen district.
                    mPage = PAGE_START;
                    mIsNearByShops = false;
                    fetch(mPage, mAreaId);
                }
                // 选中附近商铺
                else if (position == 1) {
                    mPage = PAGE_START;
                    mIsNearByShops = true;
                    fetch(mPage, mAreaId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mShopListContainer = getViewById(R.id.shop_list_container);
        mShopListContainer.setOnRefreshListener(this);
        mShopListItems = getViewById(R.id.shop_list_items);

        // 载入轮播图
        View headerView = inflater.inflate(R.layout.index_3_header, mShopListItems, false);
        mIndex3ShopPager = headerView.findViewById(R.id.index_3_shop_pager);
        // Header and footer are added before setAdapter because older Android versions reject
        // addHeaderView after an adapter is set.
        mShopListItems.addHeaderView(headerView);

        // 载入下一页
        View footerView = inflater.inflate(R.layout.index_3_footer, mShopListItems, false);
        mShopListItems.addFooterView(footerView);

        // The footer button requests mPage, which already points past the last loaded page.
        mAbsListviewNextPage = footerView.findViewById(R.id.abs_listview_next_page);
        mAbsListviewNextPage.setOnClickListener(this);

        mShopListItems.setAdapter(mShopListAdapter);
        // onScroll uses this listener to allow pull-to-refresh only at the top of the list.
        mShopListItems.setOnScrollListener(this);

        // This area bar starts as laid out and is shown, hidden and rebuilt in onActivityResult.
        mIndex3ShopAreas = headerView.findViewById(R.id.index_3_shop_areas);


        return mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Every start reloads the first page with the current area, including when the fragment
        // comes back from AreaActivity or ShopActivity.
        mPage = PAGE_START;
        fetch(mPage, mAreaId);
    }

    @Override
    public int menusKeys() {
        // In nearby mode only the spinner menu is shown. Otherwise both keys are OR-ed into one
        // mask so the area menu appears as well.
        return mIsNearByShops ? WeiPingTaiActivity.MENU_ID_SHOP_DISTRICT.getKey()
                : WeiPingTaiActivity.MENU_ID_AREA.getKey() | WeiPingTaiActivity.MENU_ID_SHOP_DISTRICT.getKey();
    }

    @Override
    protected String getFragmentTitle() {
        return "店铺";
    }


    @Override
    public void onMenuClick(View v, WeiPingTaiActivity.MenuKey menuKey) {
        super.onMenuClick(v, menuKey);
        // 地区选择器 AreaActivity
        if (menuKey.getKey() == WeiPingTaiActivity.MENU_ID_AREA.getKey()) {
            Intent i = new Intent(getActivity(), AreaActivity.class);
            // Request code 1 is also used for ShopActivity, and onActivityResult tells them apart
            // only by the extras it finds.
            startActivityForResult(i, 1);
        }
        // 商铺类型选择器
        else if (menuKey.getKey() == WeiPingTaiActivity.MENU_ID_SHOP_DISTRICT.getKey()) {

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with code 1 is used only if it carries the area stack key, so results that lack
        // it do nothing here.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("BUNDLE_KEY_SELECTED_AREA_STACK")) {
                if (bundle.getSerializable("BUNDLE_KEY_SELECTED_AREA_STACK") != null) {
                    // Each entry is a JSON string holding at least "id" and "name".
                    // addAreaSelector makes one button per entry, and the first entry decides the
                    // filter.
                    CharSequence[] areas = bundle.getCharSequenceArray("BUNDLE_KEY_SELECTED_AREA_STACK");
                    if (areas.length > 0) {
                        mIndex3ShopAreas.setVisibility(View.VISIBLE);
                        try {
                            addAreaSelector(areas);
                            // For example, if areas[0] is {"id":12,"name":"X"}, mAreaId becomes 12
                            // and page 1 of district 12 is fetched.
                            mAreaId = new JSONObject(areas[0].toString()).getInt("id");
                            mPage = PAGE_START;
                            fetch(mPage, mAreaId);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            Toast.makeText(getActivity(), "区域选择出错", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mIndex3ShopAreas.setVisibility(View.GONE);
                        mPage = PAGE_START;
                        mAreaId = 0;
                        fetch(mPage, mAreaId);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Row buttons carry a JSONObject tag, except the go-to-shop button, which carries an
        // Integer. Any id not listed here is treated as a JSONObject tag.
        switch (v.getId()) {
            case R.id.product_area_wrapper:
                Intent i = new Intent(getActivity(), AreaActivity.class);
                startActivityForResult(i, 1);
                break;
            case R.id.abs_listview_next_page:
                fetch(mPage, mAreaId);
                break;
            case R.id.shop_list_do_nav:
                JSONObject obj = (JSONObject) v.getTag();
                try {
                    // The location must split into exactly two comma-separated parts. For example
                    // "a,b,c" or "a" shows the toast.
                    if (!obj.has("location") || obj.getString("location").indexOf(',') == -1 || obj.getString("location").split(",").length != 2) {
                        Toast.makeText(getActivity(), "商户未设置地理坐标", Toast.LENGTH_SHORT).show();
                    } else {
                        String[] locations = obj.getString("location").split(",");
                        // The two parts are swapped in the URL: a stored location of "a,b" becomes
                        // location=b,a.
                        String baiduMapLocation = String.format("http://api.map.baidu.com/marker?location=%s,%s&title=%s&content=%s&output=html",
                                locations[1],
                                locations[0],
                                URLEncoder.encode(obj.getString("name"),"UTF-8"),
                                URLEncoder.encode(obj.getString("addr"),"UTF-8"));
                        Intent mapIntent = new Intent(getActivity(), WebViewActivity.class);
                        Bundle b = new Bundle();
                        b.putString("BUNDLE_KEY_URL", baiduMapLocation);
                        mapIntent.putExtras(b);
                        startActivity(mapIntent);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(getActivity(), "商户未设置地理坐标", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.shop_list_do_call:
                if (!WeiPingTaiUtil.canCall(getActivity())) {
                    Toast.makeText(getActivity(), "您的手机 SIM 卡错误，无法拨打电话", Toast.LENGTH_SHORT).show();
                } else {
                    obj = (JSONObject) v.getTag();
                    if (obj.has("tel")) {
                        try {
                            // ACTION_CALL starts the call directly instead of opening the dialer,
                            // and the platform requires the CALL_PHONE permission for it.
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(String.format("tel:%s", obj.getString("tel"))));
                            startActivity(intent);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage());
                            Toast.makeText(getActivity(), "商户未设置联系方式", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getActivity(), "商户未设置联系方式", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.shop_list_do_gotoshop:
                Bundle bundle = new Bundle();
                // Here the tag is the shop id as an Integer, not a JSONObject.
                bundle.putInt("BUNDLE_KEY_SHOP_ID", (Integer) v.getTag());
                i = new Intent(getActivity(), ShopActivity.class);
                i.putExtras(bundle);
                startActivityForResult(i, 1);
                break;
            default:
                gotoProductDetail((JSONObject)v.getTag());
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

    }

    public class ShopListHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the fragment has left its activity are dropped before any
            // view is touched.
            if (getActivity() == null) {
                return;
            }
            if (msg.what == MSG_SHOPLIST_FINISHED) {
                // arg1 is 1 on success. On failure it is -1, and obj holds the Volley error
                // message instead of JSON.
                if (msg.arg1 == 1) {
                    setMenus(menusKeys());
                    try {
                        // 附近的商铺一次返回全部，不分页
                        if (mPage == PAGE_START || mIsNearByShops) {
                            // A first-page answer or any nearby answer replaces both the list and
                            // the slides. Later pages are appended to what is already shown.
                            mShopListAdapter.clear();
                            mIndex3ShopPager.removeAllSliders();
                        }
                        JSONObject obj = (JSONObject) msg.obj;
                        // Promotion slides appear only in district mode. Nearby mode hides the
                        // slider.
                        if (!mIsNearByShops) {
                            mIndex3ShopPager.setVisibility(View.VISIBLE);
                            if (obj.has("promotion_shops")) {
                                JSONArray promotionShopList = obj.getJSONArray("promotion_shops");
                                TextSliderView textSliderView;
                                for (int i = 0, j = promotionShopList.length(); i < j; i++) {
                                    textSliderView = new TextSliderView(getActivity());
                                    textSliderView
                                            .description(promotionShopList.getJSONObject(i).getString("name"))
                                            .image(promotionShopList.getJSONObject(i).getString("thumbs_url"))
                                            .setScaleType(BaseSliderView.ScaleType.Fit)
                                            .setOnSliderClickListener(Home3Fra.this);
                                    // Each slide carries its shop id and name in a bundle, which
                                    // onSliderClick reads.
                                    textSliderView.bundle(new Bundle());
                                    textSliderView.getBundle().putInt("shop_id", promotionShopList.getJSONObject(i).getInt("id"));
                                    textSliderView.getBundle().putString("shop_name", promotionShopList.getJSONObject(i).getString("name"));
                                    mIndex3ShopPager.addSlider(textSliderView);
                                }
                            }
                        } else {
                            mIndex3ShopPager.setVisibility(View.GONE);
                        }
                        // A missing "list" throws and ends in the failure toast. In that case
                        // mPage is not advanced.
                        JSONArray shopList = obj.getJSONArray("list");
                        ArrayList<JSONObject> shopListJsonArr = new ArrayList<>(16);
                        for (int i = 0, j = shopList.length(); i < j; i++) {
                            shopListJsonArr.add(shopList.getJSONObject(i));
                        }
                        // arg2 is the page that was requested. For example, an answer to p=3 sets
                        // mPage to 4, whatever mPage held in the meantime.
                        mPage = msg.arg2 + 1;
                        mShopListAdapter.addAll(shopListJsonArr);
                        mShopListAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage());
                        Toast.makeText(Home3Fra.this.getActivity(), "获取数据失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Home3Fra.this.getActivity(), "获取数据失败: " + msg.obj, Toast.LENGTH_SHORT).show();
                }
            }
            // Runs for success, failure and unknown messages alike, so the dialog and the refresh
            // spinner stop after every answer.
            Home3Fra.this.hideProgressDialog();
            mShopListContainer.setRefreshing(false);
            super.handleMessage(msg);
        }
    }

    public void fetch(int page, int areaId) {
        showProgressDialog();
        // Stores the area, so a caller's areaId is kept for later refreshes and next-page
        // requests.
        this.mAreaId = areaId;

        String requestUrl = null;
        // District mode pages with p and filters with districtid. Nearby mode sends only the
        // location and gets every result in one answer.
        if (!mIsNearByShops) {
            requestUrl = String.format("%s/index.php?g=Wap&m=Platform&a=shop_list&token=%s&is_bee=1&p=%d&districtid=%d",
                    WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                    WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN"),
                    page,
                    areaId);
        } else {
            String locationJsonStr = SharedPrefUtil.get(getApplicationContext(),
                    "PREFS_KEY_LOCATION",
                    null);
            Gson gson = new Gson();
            // If no location is saved, the preference is null and Gson returns null for null
            // input, which leads to the tips branch. The stored JSON must contain "latitude" and
            // "lontitude" keys.
            Map<String, String> locationMap = gson.fromJson(locationJsonStr, HashMap.class);
            if (locationMap != null && locationMap.get("latitude") != null && locationMap.get("lontitude") != null) {
                // Joined as latitude,lontitude. For example, values x and y give location=x,y.
                String locationStr = String.format("%s,%s", locationMap.get("latitude"), locationMap.get("lontitude"));

                requestUrl = String.format("%s/index.php?g=Wap&m=Platform&a=near_shops&token=%s&is_bee=1&location=%s",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"),
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN"),
                        locationStr);
            } else {
                // No request is sent, so no message will reach the handler. The dialog and the
                // refresh spinner must therefore be stopped here before returning.
                showTips("无法获取您的位置，无法显示附件的店铺");
                hideProgressDialog();
                mShopListContainer.setRefreshing(false);
                return;
            }
        }

        JsonObjectRequest request = new CachableJsonObjectRequest(requestUrl,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_SHOPLIST_FINISHED;
                        msg.obj = jsonObject;
                        msg.arg1 = 1;
                        // The requested page travels with the message, so the handler advances
                        // from the page that was actually answered.
                        msg.arg2 = page;
                        mHandler.sendMessage(msg);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Message msg = mHandler.obtainMessage();
                        msg.what = MSG_SHOPLIST_FINISHED;
                        msg.obj = volleyError.getMessage();
                        // arg2 keeps its default of 0 here, and the handler does not read it on
                        // failure, so mPage stays unchanged.
                        msg.arg1 = -1;
                        mHandler.sendMessage(msg);
                    }
                });
        WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Bundle bundle = new Bundle();
        // shop_id was stored in each slide's bundle when the slides were built from
        // promotion_shops.
        bundle.putInt("BUNDLE_KEY_SHOP_ID", slider.getBundle().getInt("shop_id"));
        Intent i = new Intent(getActivity(), ShopActivity.class);
        i.putExtras(bundle);
        startActivityForResult(i, 1);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always restarts from the first page for the current area and mode.
        mPage = PAGE_START;
        fetch(mPage, mAreaId);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        Log.v(TAG, "absListView.onScrollStateChanged");
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The first child's top is negative once the first row is partly scrolled off. For
        // example, a top of -20 disables pull-to-refresh even when firstVisibleItem is 0.
        int topOffset = (mShopListItems == null || mShopListItems.getChildCount() == 0) ? 0 : mShopListItems.getChildAt(0).getTop();
        mShopListContainer.setEnabled(firstVisibleItem == 0 && topOffset >= 0);
    }

    private void addAreaSelector(CharSequence[] areas) throws JSONException {
        // The bar is rebuilt from scratch on each selection, so earlier buttons do not pile up.
        mIndex3ShopAreas.removeAllViews();
        JSONObject obj;
        for (int i = 0, j = areas.length; i < j; i++) {
            obj = new JSONObject(areas[i].toString());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            Button btn = new Button(getActivity());
            btn.setTag(obj);
            btn.setBackgroundResource(R.drawable.bg_area_selected);
            btn.setText(obj.getString("name"));
            btn.setTextColor(getResources().getColor(R.color.white));
            // setMargins takes pixels, so the gap between buttons is 5 px whatever the screen
            // density.
            params.setMargins(0, 0, 5, 0);

            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each button's tag is its own area JSON, so tapping a button refetches page 1
                    // for that area. The bar itself stays unchanged.
                    JSONObject obj = (JSONObject) view.getTag();
                    try {
                        mPage = PAGE_START;
                        mAreaId = obj.getInt("id");
                        fetch(mPage, mAreaId);
                    } catch (JSONException e) {
                        // A tag without a numeric "id" is only logged. The page and area may
                        // already be changed, but nothing is fetched.
                        Log.e(TAG, e.getMessage());
                    }
                }
            });

            mIndex3ShopAreas.addView(btn, params);
        }
    }
}
