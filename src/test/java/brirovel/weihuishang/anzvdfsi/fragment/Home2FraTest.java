/*
 * Exercises the categories tab of IndexActivity: the top categories, their subcategories, a leaf's
 * ProductListFragment with paging and three sort orders, refresh, and the close button stepping
 * back one level at a time. Every step goes through tap, which clicks a view or a list's first row
 * and then waits until the target list's names equal the expected string, so each check follows a
 * settled answer. The second test stops the platform server, checks that a failed refresh ends the
 * spinner, then holds one request back until the activity is destroyed and lets it finish.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;
import brirovel.weihuishang.anzvdfsi.WeiPingTaiApplication;
import brirovel.weihuishang.anzvdfsi.activity.IndexActivity;

/** The categories tab and the product list (ProductListFragment) that a leaf category opens in it. */
public class Home2FraTest extends PlatformTestCase {
    /**
     * NEWEST and CHEAPEST are left unclosed, so each serves both as the first page (closed with
     * "]") and as the prefix of the two-page list.
     */
    private static final String TOP = "[数码家电, 食品生鲜]", SUBS = "[手机通讯, 电脑办公, 家用电器]",
            NEWEST = "[苹果 iPhone, 硅胶手机壳, 华为 Mate 手机, OPPO 手机", CHEAPEST = "[硅胶手机壳, 大容量充电宝, 小米 手机, OPPO 手机";

    @Test
    public void categoriesOpenTheirSubsThenALeafsProductsWhichSortPageAndRefresh() throws Exception {
        IndexActivity a = open(IndexActivity.class, null);
        tap(a, R.id.index_tab_2, R.id.cat_items, TOP);
        tap(a, R.id.cat_items, R.id.cat_items, SUBS);
        assertEquals("数码家电", text(a, R.id.activity_title));
        tap(a, R.id.activity_close, R.id.cat_items, TOP);
        assertEquals("所有分类", text(a, R.id.activity_title));
        tap(a, R.id.cat_items, R.id.cat_items, SUBS);
        // The leaf's products open newest first, and the first page holds four of them.
        tap(a, R.id.cat_items, R.id.product_list_items, NEWEST + "]");
        GridView grid = a.findViewById(R.id.product_list_items);
        // Row 0 shows its banner, while row 3 keeps the banner's space but hides it (INVISIBLE,
        // not GONE).
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.product_img_banner).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(3, null, grid).findViewById(R.id.product_img_banner).getVisibility());
        // The next page is appended rather than replacing the list: six names, with the first four
        // unchanged.
        tap(a, R.id.abs_listview_next_page, R.id.product_list_items, NEWEST + ", 大容量充电宝, 小米 手机]");
        // Changing the sort goes back to a single first page, cheapest first.
        tap(a, R.id.product_list_sort_price, R.id.product_list_items, CHEAPEST + "]");
        tap(a, R.id.abs_listview_next_page, R.id.product_list_items, CHEAPEST + ", 华为 Mate 手机, 苹果 iPhone]");
        // A second tap on price reverses the order, most expensive first, and again shows only
        // page one; the third tap below returns to cheapest first.
        tap(a, R.id.product_list_sort_price, R.id.product_list_items, "[苹果 iPhone, 华为 Mate 手机, OPPO 手机, 小米 手机]");
        tap(a, R.id.product_list_sort_price, R.id.product_list_items, CHEAPEST + "]");
        tap(a, R.id.product_list_sort_hits, R.id.product_list_items, "[OPPO 手机, 苹果 iPhone, 华为 Mate 手机, 大容量充电宝]");
        ((ProductListFragment) a.getSupportFragmentManager().findFragmentByTag("ProductListFragment")).onRefresh();
        waitFor("newest first again", () -> names(a, R.id.product_list_items).equals(NEWEST + "]"));
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.product_buy).performClick();
        // Row 1's buy button starts the product screen with that product's id in
        // BUNDLE_KEY_PRODUCT_ID.
        assertEquals(105, shadowOf(a).getNextStartedActivity().getIntExtra("BUNDLE_KEY_PRODUCT_ID", 0));
        // Close from the product list returns to the subcategory level; the close button stays
        // visible because the top level is still one step away.
        a.findViewById(R.id.activity_close).performClick();
        waitForText(a, R.id.activity_title, "数码家电");
        assertEquals(View.VISIBLE, a.findViewById(R.id.activity_close).getVisibility());
        tap(a, R.id.activity_close, R.id.cat_items, TOP);
        assertEquals("所有分类", text(a, R.id.activity_title));
    }

    @Test
    public void aFailedRefreshStopsTheSpinnerAndAnAnswerAfterLeavingIsDropped() throws Exception {
        // Every request in this test fails because the platform server is stopped.
        stopPlatformServer();
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
        IndexActivity a = controller.get();
        a.findViewById(R.id.index_tab_2).performClick();
        answered();
        Home2Fra categories = (Home2Fra) a.getSupportFragmentManager().findFragmentByTag("Home2Fra");
        SwipeRefreshLayout spinner = a.findViewById(R.id.cat_container);
        // The spinner is turned on by hand, so the error path can be seen turning it off.
        spinner.setRefreshing(true);
        categories.onRefresh();
        answered();
        assertFalse(spinner.isRefreshing());
        WeiPingTaiApplication.getInstance().getRequestQueue().stop(); // the request waits until the screen is gone
        categories.onRefresh();
        controller.pause().stop().destroy();
        // Restarting the queue only after destroy lets the held request finish against a fragment
        // whose activity is gone; the test passes if that throws nothing.
        WeiPingTaiApplication.getInstance().getRequestQueue().start();
        answered();
    }

    /** Clicks the view with that id (a list: its first row) and waits for the list `list` to show those names. */
    private static void tap(IndexActivity a, int id, int list, String names) throws Exception {
        View view = a.findViewById(id);
        if (view instanceof AdapterView) {
            ((AdapterView<?>) view).performItemClick(null, 0, 0);
        } else {
            view.performClick();
        }
        waitFor(names, () -> names(a, list).equals(names));
    }

    private static String names(IndexActivity a, int list) {
        AdapterView<?> view = a.findViewById(list);
        List<Object> names = new ArrayList<>();
        // The null checks let names run while the list is not yet in the layout or has no adapter;
        // it then returns "[]", so waitFor keeps polling instead of throwing.
        for (int i = 0; view != null && view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof JSONObject) names.add(((JSONObject) item).optString("name"));
        }
        return names.toString();
    }
}
