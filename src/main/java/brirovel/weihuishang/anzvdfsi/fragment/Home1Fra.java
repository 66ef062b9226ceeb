/*
 * Builds a home screen that shows promotion banners, two promotion shops and a product grid, all
 * read from one index JSON request, plus the user's current address. fetch() starts a Baidu
 * location lookup and a cacheable Volley request together; each result is posted to
 * IndexMessageHandler, which updates the views on the main thread in whichever order the two
 * arrive. The location is also saved as JSON in shared preferences under PREFS_KEY_LOCATION, and
 * that saved value is read back for shop distances and for the nearby-shop menu. onCreate must run
 * before onCreateView, because fetch() needs the handler and location client that onCreate builds.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.weihuishang.brirovel.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.activity.ShopActivity;
import brirovel.weihuishang.anzvdfsi.activity.WebViewActivity;
import brirovel.weihuishang.anzvdfsi.activity.WeiPingTaiActivity;
import brirovel.weihuishang.anzvdfsi.adapter.ProductListAdapter;
import brirovel.weihuishang.anzvdfsi.util.CachableJsonObjectRequest;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;
import brirovel.weihuishang.anzvdfsi.util.WeiPingTaiUtil;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Home1Fra extends BaseFragment implements View.OnClickListener,BaseSliderView.OnSliderClickListener,ViewPagerEx.OnPageChangeListener,SwipeRefreshLayout.OnRefreshListener{
	public static String FRAGMENT_TAG = Home1Fra.class.getSimpleName();
	/**
	 * These what-codes tell the handler which result a message carries: 1 is a location result and
	 * 2 is the index request.
	 */
	private static final int MSG_LOCATION_FINISHED = 1;
	private static final int MSG_INDEX_FINISHED = 2;
	private static final int LAYOUT_TAG_PRODUCT = 3;
	private LocationClient mLocationClient;
	private IndexMessageHandler mHandler;
	private TextView mIndexLocationStr;
	private SwipeRefreshLayout mIndexContainer;
	private SliderLayout mIndexFlashPager;
	private GridViewWithHeaderAndFooter mIndexGrid;
	private ProductListAdapter mProductListAdapter;
	private TextView mIndexUpdateTime;
	private View mIndexGridHeader;
	/**
	 * Each row holds the container, image, name, address and distance view ids of one promotion
	 * slot, so the two rows cap the screen at two promotion shops.
	 */
	public int[][] mIndexPromotionShopRids = {
			{
				R.id.index_promotion_shop_1,
				R.id.index_promotion_shop_1_img,
				R.id.index_promotion_shop_1_name,
				R.id.index_promotion_shop_1_addr,
				R.id.index_promotion_shop_1_distance
			},
			{
				R.id.index_promotion_shop_2,
				R.id.index_promotion_shop_2_img,
				R.id.index_promotion_shop_2_name,
				R.id.index_promotion_shop_2_addr,
				R.id.index_promotion_shop_2_distance
			},
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter starts with an empty list and gets this fragment as its listener, so product
		// buttons in the grid reach onClick.
		mProductListAdapter = new ProductListAdapter(getActivity(), R.layout.fragment_product_list_item, new ArrayList<JSONObject>(16), this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A Handler built with no looper binds to the calling thread, and onCreate runs on the
		// main thread, so the location and Volley callbacks end up touching views on the UI
		// thread.
		mHandler = new IndexMessageHandler();
		mLocationClient = new LocationClient(getActivity().getApplicationContext());
		LocationClientOption option = new LocationClientOption();  
	    option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
	    option.setCoorType("gcj02");
	    // An address is requested so that getAddrStr can return text for the location label.
	    option.setIsNeedAddress(Boolean.TRUE);
	    mLocationClient.setLocOption(option); 
		// The listener gets the application context, so its preference writes do not depend on the
		// activity.
		IndexLocationListener indexLocationListener = new IndexLocationListener(getActivity().getApplicationContext(), mHandler);
		mLocationClient.registerLocationListener(indexLocationListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setContentView(R.layout.index_1);
		mIndexContainer = getViewById(R.id.index_container);
		mIndexContainer.setOnRefreshListener(this);
		mIndexGrid = getViewById(R.id.index_grid);
		// The header is kept in a field because the banner slider and the promotion shop views are
		// looked up inside it later.
		mIndexGridHeader = inflater.inflate(R.layout.index_1_header, null); 
		mIndexGrid.addHeaderView(mIndexGridHeader);
		View indexGridFooter = inflater.inflate(R.layout.index_1_footer, null);
		mIndexGrid.addFooterView(indexGridFooter);
		mIndexLocationStr = getViewById(R.id.index_location_str);
		mIndexLocationStr.setOnClickListener(this);
		mIndexFlashPager = mIndexGridHeader.findViewById(R.id.index_flash_pager);
		mIndexFlashPager.setPresetTransformer(SliderLayout.Transformer.Accordion);
        mIndexFlashPager.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
        mIndexFlashPager.setCustomAnimation(new DescriptionAnimation());
        mIndexFlashPager.setDuration(4000);
        mIndexFlashPager.addOnPageChangeListener(this);
        mIndexUpdateTime = indexGridFooter.findViewById(R.id.index_update_time);
		// The request runs on each view creation, and pull-to-refresh runs it again.
		fetch();
		return mContentView;
	}
	
	public class IndexLocationListener implements BDLocationListener {
		private Context context;
		private Handler handler;
		public IndexLocationListener(Context context, Handler handler){
			this.context = context;
			this.handler = handler;
		}
		@Override
		public void onReceiveLocation(BDLocation location) {
			// This map becomes the JSON string saved in preferences; its keys, including
			// "lontitude", are written exactly as shown.
			Map<String, String> locationMap = new HashMap<String, String>();
			locationMap.put("time", location.getTime());  
			locationMap.put("latitude", String.valueOf(location.getLatitude()));
			locationMap.put("lontitude", String.valueOf(location.getLongitude()));
			locationMap.put("radius", String.valueOf(location.getRadius()));
			// Address and operator are added only for a network location.
			if(location.getLocType() == BDLocation.TypeNetWorkLocation){
				locationMap.put("addr", location.getAddrStr());
				locationMap.put("operationers", String.valueOf(location.getOperators()));
			}
			Gson gson = new Gson();
			String locationJsonStr = gson.toJson(locationMap);
			// A TypeCriteriaException result is not saved, so any location saved earlier stays in
			// preferences.
			if(location.getLocType() != BDLocation.TypeCriteriaException){
				SharedPrefUtil.put(context, "PREFS_KEY_LOCATION", locationJsonStr);
			}
			// arg1 is always 1 here; the handler shows the failure text only when the address
			// string is null.
			Message msg = handler.obtainMessage();
			msg.what = MSG_LOCATION_FINISHED;
			msg.obj = location.getAddrStr();
			msg.arg1 = 1;
			handler.sendMessage(msg);
			Log.w("BaiduLocationApiDem", locationJsonStr);
		}
	}
	
	public class IndexMessageHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			// The fragment may already be detached when a message arrives, so it does nothing
			// rather than use a null activity.
			if(getActivity() == null){
				return;
			}
			// The footer timestamp is updated on every message, whether it is a location result or
			// an index result.
			SimpleDateFormat sdf = new SimpleDateFormat("最后更新于：yyyy-MM-dd HH:mm", Locale.CHINA);
			mIndexUpdateTime.setText(sdf.format(new Date()));
			if(msg.what == MSG_LOCATION_FINISHED){
				if(msg.arg1 == 1 && msg.obj != null){
					mIndexLocationStr.setText("您在：" + msg.obj);
				}else{
					mIndexLocationStr.setText("定位失败，请点击重新定位...");
				}
			}
			if(msg.what == MSG_INDEX_FINISHED){
				if(msg.arg1 == 1){
					try{
						// The response must contain wxuser, flash, promotion_shops and
						// promotion_products_3. If any is missing, a JSONException skips the rest
						// of the update, but the dialog and refresh spinner are still cleared
						// below.
						JSONObject jsonObject = (JSONObject)msg.obj;
						JSONObject wxuser = jsonObject.getJSONObject("wxuser");
						SharedPrefUtil.put(getApplicationContext(), "PREFS_KEY_SHANGHU", wxuser.toString());
						JSONArray flashJson = jsonObject.getJSONArray("flash");
						// Old sliders are removed first so that a refresh does not stack duplicate
						// banners.
						mIndexFlashPager.removeAllSliders();
						for(int i = 0, len = flashJson.length(); i < len; i ++){
							TextSliderView textSliderView = new TextSliderView(getActivity());
							textSliderView.description(flashJson.getJSONObject(i).getString("info"))
							.image(flashJson.getJSONObject(i).getString("img"))
							.setScaleType(BaseSliderView.ScaleType.Fit)
							.setOnSliderClickListener(Home1Fra.this);
							textSliderView.bundle(new Bundle());
							// The banner's link is kept in the slider's bundle under "url", where
							// onSliderClick reads it.
							textSliderView.getBundle().putString("url",flashJson.getJSONObject(i).getString("url"));
							mIndexFlashPager.addSlider(textSliderView);
						}
						JSONArray shopsJson = jsonObject.getJSONArray("promotion_shops");
						ImageLoader imageLoader = ImageLoader.getInstance();
						// The loop runs over the slots, not over the shops. With 1 shop, slot 0 is
						// filled and slot 1 is hidden; with 3 shops, the third is never shown.
						for(int i = 0, len1 = mIndexPromotionShopRids.length, len2 = shopsJson.length(); i < len1; i ++){
							final int[] rIds = mIndexPromotionShopRids[i];
							final ViewGroup vg = getViewById(rIds[0]);
							if(i <= (len2 - 1)){
								final JSONObject obj = shopsJson.getJSONObject(i);
								ImageView image = mIndexGridHeader.findViewById(rIds[1]);
								TextView name = mIndexGridHeader.findViewById(rIds[2]);
								TextView addr = mIndexGridHeader.findViewById(rIds[3]);
								TextView distance = mIndexGridHeader.findViewById(rIds[4]);
								name.setText(obj.getString("name"));
								addr.setText(String.format("%s,%s,%s,%s",obj.getString("province"),obj.getString("city"),obj.getString("country"),obj.getString("addr")));
								// The distance uses whatever location is saved at this moment,
								// which may be null if no location has been saved yet.
								String myLocation = SharedPrefUtil.get(getActivity(), "PREFS_KEY_LOCATION", null);
								String shopDisStr = WeiPingTaiUtil.shopDis(obj.getString("location"), myLocation);
								distance.setText(shopDisStr);
								imageLoader.displayImage(obj.getString("thumbs_url"),image);
								mIndexGridHeader.findViewById(rIds[0]).setVisibility(View.VISIBLE);
								// obj is captured for each slot, so each container opens its own
								// shop.
								mIndexGridHeader.findViewById(rIds[0]).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										onShopClick(vg, obj);
									}
								});
							}else{
								mIndexGridHeader.findViewById(rIds[0]).setVisibility(View.INVISIBLE);
							}
						}
						JSONObject productsJson = jsonObject.getJSONObject("promotion_products_3");
						// The grid is rebuilt in group order 1, 2, 4, 8, and any group missing
						// from the response is skipped.
						mProductListAdapter.clear();
						if(productsJson.has("promotion_1")){
							mProductListAdapter.addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(productsJson.getJSONArray("promotion_1")));
						}
						if(productsJson.has("promotion_2")){
							mProductListAdapter.addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(productsJson.getJSONArray("promotion_2")));
						}
						if(productsJson.has("promotion_4")){
							mProductListAdapter.addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(productsJson.getJSONArray("promotion_4")));
						}
						if(productsJson.has("promotion_8")){
							mProductListAdapter.addAll(WeiPingTaiUtil.convertJSONArray2ArrayList(productsJson.getJSONArray("promotion_8")));
						}
						mIndexGrid.setAdapter(mProductListAdapter);
						mProductListAdapter.notifyDataSetChanged();
						
					}catch (JSONException e) {
						// Only the exception message is logged, so views already updated before
						// the failing key keep their new values.
						Log.e(BaseFragment.TAG, e.getMessage());
					}
				}else{
					Toast.makeText(getActivity(), "获取数据失败: " + msg.obj, Toast.LENGTH_SHORT).show();
				}
			}
			// This runs for both message kinds, so whichever result arrives first clears the
			// progress dialog and the refresh spinner.
			hideProgressDialog();
			mIndexContainer.setRefreshing(Boolean.FALSE);
			super.handleMessage(msg);
		}
		
	}

	@Override
	public void onStop() {
		super.onStop();
		// Location updates and the banner auto-cycle stop whenever the fragment is no longer
		// visible.
		mLocationClient.stop();
		mIndexFlashPager.stopAutoCycle();
	}

	@Override
	public void onClick(final View v) {
		// Tapping the location label starts a new location lookup; its result comes back through
		// IndexLocationListener and the handler.
		if(mIndexLocationStr == v){
			showProgressDialog("正在定位中...");
			mIndexLocationStr.setText("正在定位中...");
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					mLocationClient.start();
				}
			}).start();
			
		}else if(R.id.product_buy == v.getId()){
			// A product button's tag must hold that product's JSONObject, or the cast fails.
			gotoProductDetail((JSONObject)v.getTag());
		}
	}
	
	/**
	 * Only the shop's id is read; the view argument is not used.
	 */
	private void onShopClick(View v, JSONObject shopData){
		Bundle bundle = new Bundle();
		try{
			// If the shop has no int id, the error is logged and nothing opens.
			bundle.putInt("BUNDLE_KEY_SHOP_ID", shopData.getInt("id"));
		}catch (JSONException e) {
			Log.e(TAG, e.getMessage());
			return;
		}
		Intent i = new Intent(getActivity(), ShopActivity.class);
		i.putExtras(bundle);
		startActivityForResult(i, 1);
	}
	
	@Override
	public int menusKeys() {
		// The menu keys are combined with bitwise OR, so this fragment asks for both the
		// nearby-shop menu and the user-center menu.
		return WeiPingTaiActivity.MENU_ID_NEARBY_SHOP.getKey() | WeiPingTaiActivity.MENU_ID_UCENTER.getKey();
	}
	
	@Override
	public void onMenuClick(View v, WeiPingTaiActivity.MenuKey menuKey) {
		super.onMenuClick(v, menuKey);
		if(menuKey.getKey() == WeiPingTaiActivity.MENU_ID_NEARBY_SHOP.getKey()){
			// The nearby-shop screen needs a saved location; a blank value means none has been
			// saved yet, so only a tip is shown.
			String locationJsonStr = SharedPrefUtil.get(getApplicationContext(), "PREFS_KEY_LOCATION", null);
			if(StringUtils.isBlank(locationJsonStr)){
				showTips("请等待定位完成……");
			}else{
				// Tab 2 is marked as chosen before Home3Fra is shown with the saved location JSON.
				switchTabChoosed(2);
				Bundle bundle = new Bundle();
				bundle.putString(Home3Fra.BUNDLE_KEY_LOCATION_JSON_STR, locationJsonStr);
				switchContent(Home3Fra.FRAGMENT_TAG, bundle, true);
			}
		}
	}

	/**
	 * The page-change callbacks are empty and exist only to satisfy
	 * ViewPagerEx.OnPageChangeListener.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected String getFragmentTitle() {
		return "首页";
	}

	private void fetch() {
		showProgressDialog("正在获取数据…");
		// Location starts alongside the request, so the address label and the index data update on
		// their own schedules.
		mLocationClient.start();
		// The URL is built from the host and token stored in the application's metadata.
		JsonObjectRequest request = new CachableJsonObjectRequest(String.format("%s/index.php?g=Wap&m=Platform&a=index&token=%s&is_bee=1",
				WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"), WeiPingTaiApplication.getInstance()
				.getMetaData("WEIPINGTAI_APP_TOKEN")),
				null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject jsonObject) {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_INDEX_FINISHED;
						msg.obj = jsonObject;
						msg.arg1 = 1;
						mHandler.sendMessage(msg);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_INDEX_FINISHED;
						// arg1 of -1 marks failure, and the error message becomes the text of the
						// toast.
						msg.arg1 = -1;
						msg.obj = volleyError.getMessage() ;
						mHandler.sendMessage(msg);
					}
				});
		// With caching on, the request can be answered from the cache as well as from the network.
		request.setShouldCache(Boolean.TRUE);
		WeiPingTaiApplication.getInstance().getRequestQueue().add(request);
	}
	@Override
	public void onSliderClick(BaseSliderView slider) {
		// The banner's saved URL is passed to WebViewActivity under BUNDLE_KEY_URL.
		Intent i = new Intent(getActivity(), WebViewActivity.class);
		Bundle b = new Bundle();
		b.putString("BUNDLE_KEY_URL", slider.getBundle().getString("url"));
		i.putExtras(b);
		startActivity(i);
	}

	@Override
	public void onRefresh() {
		// A pull-down refresh reruns both the location lookup and the index request.
		fetch();
	}
}
