/*
 * Shows one category's products in a grid that loads a page at a time, with pull-to-refresh, a
 * "next page" footer button and three sort buttons. onAttach builds the adapter and handler,
 * onCreate reads the category id, onCreateView wires the views, and onStart resets paging and
 * sorting and then loads page 1. Every load goes through fetch, which queues a cached JSON
 * request. Both the success and the error listener post a message to ProductListHandler, which
 * updates the adapter on the main thread. mPage, mSorts and mSortDesc are shared by the click,
 * refresh and sort handlers and are read back when results arrive.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.weihuishang.brirovel.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;

import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.activity.WeiPingTaiActivity;
import brirovel.weihuishang.anzvdfsi.adapter.ProductListAdapter;
import brirovel.weihuishang.anzvdfsi.util.CachableJsonObjectRequest;
import brirovel.weihuishang.anzvdfsi.util.WeiPingTaiUtil;
import brirovel.weihuishang.anzvdfsi.view.GeneralSwipeRefreshLayout;
import brirovel.weihuishang.anzvdfsi.view.SegmentBarButton;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, GeneralSwipeRefreshLayout.OnChildScrollUpListener, SegmentBarButton.OnSegmentBarClickListener {
    public static String FRAGMENT_TAG = ProductListFragment.class.getSimpleName();
    public static final String BUNDLE_KEY_CATID = "BUNDLE_KEY_CATID";
    private static final int MSG_PRODUCT_LIST_FINISHED = 1;
    /**
     * Pages are numbered from 1, and a load of this page replaces the list instead of appending to
     * it.
     */
    private static final int PAGE_START = 1;

    private GeneralSwipeRefreshLayout mProductListContainer;
    private GridViewWithHeaderAndFooter mProductListItems;
    private ProductListAdapter mProductListAdapter;
    private ProductListHandler mProductListHandler;
    private Button mAbsListviewNextPage;
    private SegmentBarButton product_list_sort_new;
    private SegmentBarButton product_list_sort_price;
    private SegmentBarButton product_list_sort_hits;
    /**
     * Sort button clicked last. It stays null until the first sort click and is used to spot a
     * repeated click on the same button.
     */
    private SegmentBarButton mSegmentBarButton;


    /**
     * Sent as the typeid query parameter. 0 until onCreate reads it from the arguments, so the
     * arguments must carry BUNDLE_KEY_CATID.
     */
    private int mCatId = 0;
    /**
     * Next page to request. The handler sets it to the loaded page + 1 only when that page
     * returned products, so an empty page leaves it unchanged and "next page" asks for the same
     * page again.
     */
    private int mPage = PAGE_START;
    /**
     * Server sort key sent as the sort parameter. It always holds one of the button tags set in
     * onCreateView.
     */
    private String mSorts = "gmt_create";
    private boolean mSortDesc = Boolean.TRUE;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mProductListAdapter = new ProductListAdapter(getActivity(), R.layout.fragment_product_list_item, new
                ArrayList<JSONObject>(16), this);
        this.mProductListHandler = new ProductListHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mCatId = getArguments().getInt(BUNDLE_KEY_CATID);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(R.layout.fragment_product_list);
        mProductListContainer = getViewById(R.id.product_list_container);
        mProductListContainer.setOnRefreshListener(this);
        mProductListContainer.setOnChildScrollUpListener(this);
        mProductListItems = getViewById(R.id.product_list_items);
        product_list_sort_new = getViewById(R.id.product_list_sort_new);
        product_list_sort_price = getViewById(R.id.product_list_sort_price);
        product_list_sort_hits = getViewById(R.id.product_list_sort_hits);
        // The "new" button starts selected to match the default gmt_create sort. The tags are the
        // server sort keys that onSegmentBarClick copies into mSorts.
        product_list_sort_new.setSelected(Boolean.TRUE);
        product_list_sort_price.setSelected(Boolean.FALSE);
        product_list_sort_hits.setSelected(Boolean.FALSE);
        product_list_sort_new.setTag("gmt_create");
        product_list_sort_price.setTag("price");
        product_list_sort_hits.setTag("hits");
        product_list_sort_new.setOnSegmentBarClickListener(this);
        product_list_sort_price.setOnSegmentBarClickListener(this);
        product_list_sort_hits.setOnSegmentBarClickListener(this);
        // The footer holds the "next page" button, so more items load only on a tap, not on
        // scroll.
        View footerView = inflater.inflate(R.layout.fragment_product_list_footer, null);
        mProductListItems.addFooterView(footerView);
        this.mAbsListviewNextPage = footerView.findViewById(R.id.abs_listview_next_page);
        mAbsListviewNextPage.setOnClickListener(this);
        return this.mContentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to this fragment drops any chosen sort and reloads
        // page 1 by newest, descending.
        this.resetPage();
        this.fetch(ProductListFragment.PAGE_START, this.mCatId, this.mSorts, this.mSortDesc);
    }

    @Override
    public void onResume() {
        super.onResume();
        mProductListItems.setAdapter(this.mProductListAdapter);
    }

    @Override
    protected String getFragmentTitle() {
        return "产品列表";
    }

    @Override
    public int menusKeys() {
        // Only the close menu is offered, and onMenuClick handles that key alone.
        return WeiPingTaiActivity.MENU_ID_CLOSE.getKey();
    }

    @Override
    public void onMenuClick(View view, WeiPingTaiActivity.MenuKey menuKey) {
        super.onMenuClick(view, menuKey);
        if (menuKey.getKey() == WeiPingTaiActivity.MENU_ID_CLOSE.getKey()) {
            switchContent(Home2Fra.FRAGMENT_TAG);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private void resetPage() {
        this.mPage = PAGE_START;
        this.mSorts = "gmt_create";
        this.mSortDesc = Boolean.TRUE;
    }

    @Override
    public void onClick(View view) {
        if (view == this.mAbsListviewNextPage) {
            // mPage already points one past the last page that loaded products, so this appends
            // the following page.
            this.fetch(this.mPage, this.mCatId, this.mSorts, this.mSortDesc);
        } else if (R.id.product_buy == view.getId()) {
            // The tapped buy view's tag must hold the product's JSONObject, or the cast throws
            // ClassCastException.
            gotoProductDetail((JSONObject) view.getTag());
        }
    }

    @Override
    public boolean canChildScrollUp() {
        // True means the grid can still scroll up. That holds when it is scrolled past the first
        // row, when it has no child views yet, or when the first row is partly above the top edge.
        return mProductListItems.getFirstVisiblePosition() > 0 ||
                mProductListItems.getChildAt(0) == null ||
                mProductListItems.getChildAt(0).getTop() < 0;
    }

    @Override
    public void onRefresh() {
        this.resetPage();
        this.fetch(this.mPage, this.mCatId, this.mSorts, this.mSortDesc);
    }

    @Override
    public void onSegmentBarClick(SegmentBarButton segmentBarButton, int id) {
        // The old direction is saved first because resetPage sets mSortDesc back to true.
        boolean desc = this.mSortDesc;
        this.resetPage();
        this.mSorts = (String) segmentBarButton.getTag();
        // A repeat click on the same button flips the direction; a click on a different button
        // starts ascending. Example: price, then price again, then price a third time gives asc,
        // desc, asc. Because mSegmentBarButton starts null, the first click on any button, even
        // the preselected "new" one, sorts ascending.
        this.mSortDesc = mSegmentBarButton == segmentBarButton && !desc;
        this.fetch(this.mPage, this.mCatId, this.mSorts, this.mSortDesc);
        // This is stored after fetch so that the next click compares against this button.
        mSegmentBarButton = segmentBarButton;
    }

    @SuppressWarnings("unchecked")
    private void fetch(final int page, int catId, String sort, boolean desc) {
        showProgressDialog();
        // The full URL, including page, category and sort, becomes the cache key inside
        // CachableJsonObjectRequest. Each page and sort combination therefore has its own cached
        // copy, and a network failure can replay it through the success listener.
        JsonObjectRequest objectRequest = new CachableJsonObjectRequest(String.format
                ("%s/index.php?g=Wap&m=Platform&a=product_list&pid=6&token=%s&p=%d&typeid=%d&is_bee=1&sort=%s&method=%s",
                        WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_HOST"), WeiPingTaiApplication.getInstance().getMetaData("WEIPINGTAI_APP_TOKEN"), page, catId, sort, desc ? "desc" : "asc"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Message msg = mProductListHandler.obtainMessage();
                msg.what = ProductListFragment.MSG_PRODUCT_LIST_FINISHED;
                msg.obj = response;
                // arg1 = 1 marks success and arg2 carries the page that was asked for. The error
                // branch sets arg1 = -1 and leaves arg2 unset.
                msg.arg1 = 1;
                msg.arg2 = page;
                mProductListHandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = mProductListHandler.obtainMessage();
                msg.what = ProductListFragment.MSG_PRODUCT_LIST_FINISHED;
                msg.obj = error.getMessage();
                msg.arg1 = -1;
                mProductListHandler.sendMessage(msg);
            }
        });

        WeiPingTaiApplication.getInstance().getRequestQueue().add(objectRequest);
    }

    @SuppressLint("HandlerLeak")
    private class ProductListHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Once the fragment is detached, the message is dropped before any view or Toast is
            // touched.
            if (getActivity() == null) {
                return;
            }
            if (msg.what == MSG_PRODUCT_LIST_FINISHED) {
                if (msg.arg1 == 1) {
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    try {
                        ArrayList<JSONObject> productList = WeiPingTaiUtil.convertJSONArray2ArrayList(jsonObject.getJSONArray("product_list"));
                        // This tests the current mPage, not msg.arg2. After a refresh or a sort
                        // click has reset mPage to 1, the arriving page replaces the list.
                        if (mPage == ProductListFragment.PAGE_START) {
                            mProductListAdapter.clear();
                        }
                        if (productList != null && productList.size() > 0) {
                            mPage = msg.arg2 + 1;
                        }
                        mProductListAdapter.addAll(productList);
                    } catch (JSONException e) {
                        // A response without a "product_list" array ends up here. The adapter is
                        // still notified below, so a list already cleared for page 1 is shown
                        // empty.
                        Log.e(TAG, e.getMessage());
                        Toast.makeText(getActivity(), "获取数据失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    mProductListAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(getActivity(), "获取数据失败: " + msg.obj, Toast.LENGTH_SHORT).show();
                }
            }
            // This runs for every message, success or failure, so the refresh spinner and the
            // progress dialog opened by fetch are always closed.
            mProductListContainer.setRefreshing(Boolean.FALSE);
            hideProgressDialog();
            super.handleMessage(msg);
        }
    }
}
