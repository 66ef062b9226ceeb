/*
 * Drives the main tabbed screen against the test server: the home tab's location text, slider,
 * promoted shops and product grid, the nearby-shops shortcut, tab switching, recreation, offline
 * display and the no-network header. Location comes from locateAt. It grants the location
 * permissions, plants a last known network location and sets the address that ShadowPlaceGeocoder
 * returns for any coordinates. Because sAddresses is static, it must be set before the activity's
 * lookup runs. Helpers such as open, openStarted, waitFor, waitForText, idle, text and api come
 * from PlatformTestCase.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

@Config(shadows = IndexActivityTest.ShadowPlaceGeocoder.class)
public class IndexActivityTest extends PlatformTestCase {
    /** Robolectric's ShadowGeocoder holds its addresses per Geocoder; the location stand-in makes a new one each time. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * Shared by every Geocoder instance, set by locateAt and returned unchanged whatever
         * coordinates or maxResults are asked for.
         */
        static List<Address> sAddresses;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return sAddresses;
        }
    }

    @Test
    public void homeTabShowsTheServersIndexAndOpensItsItems() throws Exception {
        locateAt(22.533191, 113.930478, "深圳市南山区科技园");
        final IndexActivity activity = open(IndexActivity.class, null);
        final GridView grid = activity.findViewById(R.id.index_grid);
        // Polls until the grid holds more than two entries and the update-time view exists, so the
        // server's index answer is bound before anything is asserted.
        waitFor("the promoted products", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 2
                && activity.findViewById(R.id.index_update_time) != null);
        assertEquals("首页", text(activity, R.id.activity_title));
        // The network-settings button stays hidden while a connection is reported.
        assertEquals(View.GONE, activity.findViewById(R.id.activity_header_network_setting).getVisibility());
        assertEquals("您在：深圳市南山区科技园", text(activity, R.id.index_location_str));
        assertTrue(text(activity, R.id.index_update_time).startsWith("最后更新于"));
        // The slider's pager wraps the real SliderAdapter in an InfinitePagerAdapter, so the three
        // slides are counted on the unwrapped adapter.
        SliderAdapter slides = ((InfinitePagerAdapter) ((ViewPagerEx) activity.findViewById(R.id.daimajia_slider_viewpager)).getAdapter()).getRealAdapter();
        assertEquals(3, slides.getCount());
        assertEquals("鲜果直供", slides.getSliderView(1).getDescription());
        assertEquals("华强北数码城", text(activity, R.id.index_promotion_shop_1_name));
        // The expected text uses the same %.2f pattern, giving two decimals for a 16.06 km
        // distance.
        assertEquals(String.format("约%.2f公里", 16.06), text(activity, R.id.index_promotion_shop_1_distance));
        assertEquals("天河电器行", text(activity, R.id.index_promotion_shop_2_name));
        // The grid's adapter is a wrapper, so the 12 products are counted on the adapter it wraps.
        ListAdapter products = ((WrapperListAdapter) grid.getAdapter()).getWrappedAdapter();
        assertEquals(12, products.getCount());

        // Clicking the second slide opens its page in WebViewActivity, at a URL made of the test
        // server's host plus the slide's path.
        slides.getSliderView(1).getView().performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(mHost + "/pages/flash2.html", page.getStringExtra("BUNDLE_KEY_URL"));
        activity.findViewById(R.id.index_promotion_shop_2).performClick();
        // The second promoted shop is started for a result and carries shop id 3 in its extras.
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().intent.getIntExtra("BUNDLE_KEY_SHOP_ID", 0));
        // A fresh row view for position 0 is built and its buy button clicked. The product page's
        // title must then match the name in the first product's JSON.
        products.getView(0, null, grid).findViewById(R.id.product_buy).performClick();
        ProductActivity product = openStarted(activity, ProductActivity.class);
        waitForText(product, R.id.activity_title, ((JSONObject) products.getItem(0)).getString("name"));
    }

    @Test
    public void locationTextLocatesAgainAndNearbyWaitsForALocation() throws Exception {
        // resumed but not yet idle: the location stand-in has not answered
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).create().start().resume();
        try {
            IndexActivity activity = controller.get();
            // Before any location has arrived, the nearby shortcut only shows a wait toast.
            activity.findViewById(R.id.nearby_shop_wrapper).performClick();
            assertEquals("请等待定位完成……", ShadowToast.getTextOfLatestToast());
            // Making the activity visible lets the location attempt run. With nothing planted by
            // locateAt yet in this test, it ends in the failure text.
            controller.visible();
            waitForText(activity, R.id.index_location_str, "定位失败，请点击重新定位...");
            locateAt(22.547049, 114.085947, "深圳市福田区华强北");
            // Tapping the failure text starts a new lookup, which now finds the planted location
            // and address.
            activity.findViewById(R.id.index_location_str).performClick();
            waitForText(activity, R.id.index_location_str, "您在：深圳市福田区华强北");
        } finally {
            // The lifecycle is finished in finally, so a failed assertion still tears the activity
            // down.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void nearbyMenuOpensTheShopsTabOnTheNearestShops() throws Exception {
        locateAt(22.533191, 113.930478, "深圳市南山区科技园");
        final IndexActivity activity = open(IndexActivity.class, null);
        waitForText(activity, R.id.index_location_str, "您在：深圳市南山区科技园");
        activity.findViewById(R.id.nearby_shop_wrapper).performClick();
        final List<String> names = new ArrayList<>();
        // The names are cleared on every poll, so they reflect only the latest adapter contents.
        // The shop ListView is absent until the shops tab is inflated, and its adapter is wrapped
        // in a HeaderViewListAdapter.
        waitFor("the nearby shops", () -> {
            names.clear();
            ListView list = activity.findViewById(R.id.shop_list_items);
            if (list == null) {
                return false;
            }
            ListAdapter shops = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
            for (int i = 0; i < shops.getCount(); i++) {
                names.add(((JSONObject) shops.getItem(i)).getString("name"));
            }
            return names.size() >= 4;
        });
        // Lets pending main-looper work finish, so the title and tab selection are settled before
        // they are checked.
        idle();
        // The exact order of the four names is part of the expectation.
        assertEquals(Arrays.asList("南山鲜果铺", "福田手机专卖", "华强北数码城", "天河电器行"), names);
        assertEquals("店铺", text(activity, R.id.activity_title));
        assertTrue(activity.findViewById(R.id.index_tab_3).isSelected());
        // Opened through the nearby shortcut, the shops tab shows the district selector and hides
        // the product-area section.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_district_selector).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.product_area_wrapper).getVisibility());
    }

    @Test
    public void eachTabShowsItsFragmentAndTitle() throws Exception {
        IndexActivity activity = open(IndexActivity.class, null);
        String[] titles = {"首页", "所有分类", "店铺", "我的店铺", "更多"};
        int[] tabs = {R.id.index_tab_1, R.id.index_tab_2, R.id.index_tab_3, R.id.index_tab_4, R.id.index_tab_5};
        // Visits tabs 2 to 5 and ends on the first, so every tab, including the one selected at
        // start, is entered from a different tab.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            activity.findViewById(tabs[i]).performClick();
            idle();
            assertEquals(titles[i], text(activity, R.id.activity_title));
            assertTrue(activity.findViewById(tabs[i]).isSelected());
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                // Fragment tags follow Home<n>Fra, with n the 1-based tab number. Only the
                // fragment of the tab just clicked may be visible; for example, i = 2 expects
                // Home3Fra alone.
                assertEquals(fragment.getTag().equals("Home" + (i + 1) + "Fra"), fragment.isVisible());
            }
        }
    }

    @Test
    public void recreatedOnAnotherTabShowsOnlyTheFirstTab() throws Exception {
        // setup() runs the full create, start, resume and visible lifecycle in one call.
        ActivityController<IndexActivity> controller = Robolectric.buildActivity(IndexActivity.class).setup();
        try {
            controller.get().findViewById(R.id.index_tab_3).performClick();
            idle();
            // After switching to the third tab, recreation must come back showing the first tab's
            // fragment, with every other restored fragment hidden.
            controller.recreate();
            idle();
            for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
                // The tag is passed as the assertion message, so a failure names the offending
                // fragment.
                assertEquals(fragment.getTag(), fragment.getTag().equals("Home1Fra"), fragment.isVisible());
            }
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void indexShowsTheLastAnswerOffline() throws Exception {
        IndexActivity activity = open(IndexActivity.class, null);
        waitForText(activity, R.id.index_promotion_shop_2_name, "天河电器行");
        // With the server stopped, the second IndexActivity can only show the shop name from the
        // answer kept by the first load.
        stopPlatformServer();
        activity = open(IndexActivity.class, null);
        waitForText(activity, R.id.index_promotion_shop_2_name, "天河电器行");
    }

    @Test
    public void withoutNetworkTheHeaderOpensTheNetworkSettings() throws Exception {
        // A null active network makes the app see no connection, which shows the header's
        // network-settings button.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IndexActivity activity = open(IndexActivity.class, null);
        View button = activity.findViewById(R.id.activity_header_network_setting);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        NoConnectionActivity noConnection = openStarted(activity, NoConnectionActivity.class);
        ViewGroup content = noConnection.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(2).performClick(); // 设置网络 (gotoNetworkSetting)
        // The no-connection screen hands off to the system wireless settings.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(noConnection).getNextStartedActivity().getAction());
    }

    /**
     * Grants fine and coarse location and records a network-provider fix at the given coordinates,
     * stamped with the current time. It also sets the single address line the geocoder shadow
     * hands back.
     */
    private void locateAt(double latitude, double longitude, String address) {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        Address addr = new Address(Locale.CHINA);
        addr.setAddressLine(0, address);
        ShadowPlaceGeocoder.sAddresses = Collections.singletonList(addr);
    }
}
