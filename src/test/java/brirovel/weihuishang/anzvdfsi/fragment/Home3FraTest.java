/*
 * Tests the shops tab: the first and next pages of shops, the slider of featured shops, the
 * navigate, call, visit and buy actions on each row, the district spinner's all and nearby
 * choices, and the area picker with its breadcrumb buttons. shops opens the tab, checks page one
 * and stops the slider's auto cycling so the slider stays where the test puts it. settled waits
 * until every request is answered before reading names, so each comparison sees a finished list.
 * Adapter position 0 is a header, so shop rows start at 1.
 */
package brirovel.weihuishang.anzvdfsi.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import com.daimajia.slider.library.SliderLayout;
import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;
import brirovel.weihuishang.anzvdfsi.activity.AreaActivity;
import brirovel.weihuishang.anzvdfsi.activity.IndexActivity;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;

public class Home3FraTest extends PlatformTestCase {
    /**
     * A page holds two shops.
     */
    private static final String PAGE_1 = "[华强北数码城, 南山鲜果铺]";

    @Test
    public void listsPagesNearbyShopsAndEachShopsActions() throws Exception {
        IndexActivity a = shops();
        // Written before the nearby choice below is made.
        SharedPrefUtil.put(mApp, "PREFS_KEY_LOCATION", "{\"latitude\":\"22.54\",\"lontitude\":\"114.05\"}"); // after Home1Fra's
        SliderLayout slider = a.findViewById(R.id.index_3_shop_pager);
        slider.setCurrentPosition(1);
        // The slider's second entry, 天河电器行, is not on the first list page.
        assertEquals("天河电器行", slider.getCurrentSlider().getDescription());
        a.findViewById(R.id.abs_listview_next_page).performClick();
        assertEquals("[华强北数码城, 南山鲜果铺, 天河电器行, 朝阳办公用品]", settled(a));
        ListView list = a.findViewById(R.id.shop_list_items);
        View shop1 = list.getAdapter().getView(1, null, list); // 0 is the header
        shop1.findViewById(R.id.shop_list_do_nav).performClick();
        assertTrue(started(a).getStringExtra("BUNDLE_KEY_URL").startsWith("http://api.map.baidu.com/marker?location=22.547049,114.085947&"));
        // Row 4 is 朝阳办公用品, which has no coordinates, so navigating shows a toast instead of
        // starting the map.
        list.getAdapter().getView(4, null, list).findViewById(R.id.shop_list_do_nav).performClick();
        assertEquals("商户未设置地理坐标", getTextOfLatestToast());
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
        // An absent SIM blocks the call with a toast; once the SIM is ready, the same button
        // starts a tel: intent with the shop's number.
        sim.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        shop1.findViewById(R.id.shop_list_do_call).performClick();
        assertEquals("您的手机 SIM 卡错误，无法拨打电话", getTextOfLatestToast());
        sim.setSimState(TelephonyManager.SIM_STATE_READY);
        shop1.findViewById(R.id.shop_list_do_call).performClick();
        assertEquals("tel:13800000001", started(a).getDataString());
        shop1.findViewById(R.id.shop_list_do_gotoshop).performClick();
        // Visiting the shop uses startActivityForResult, unlike the other actions, so its intent
        // is read from the for-result queue.
        assertEquals(1, shadowOf(a).getNextStartedActivityForResult().intent.getIntExtra("BUNDLE_KEY_SHOP_ID", 0));
        shop1.findViewById(R.id.product_1_buy).performClick();
        assertEquals(105, started(a).getIntExtra("BUNDLE_KEY_PRODUCT_ID", 0));
        ((JSONObject) list.getAdapter().getItem(2)).remove("product_list"); // a shop that has published nothing
        // Row 1's view, built for a shop with products, is passed as convertView; the product
        // block must be hidden again for the shop without products, or the old product would stay
        // visible.
        View reused = list.getAdapter().getView(2, list.getAdapter().getView(1, null, list), list);
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.product_1_wrapper).getVisibility());

        AdapterView.OnItemSelectedListener district = ((Spinner) a.findViewById(R.id.shop_district_selector)).getOnItemSelectedListener();
        district.onItemSelected(null, null, 1, 1); // 附近
        String nearby = "[福田手机专卖, 华强北数码城, 南山鲜果铺, 天河电器行]";
        assertEquals(nearby, settled(a));
        a.findViewById(R.id.abs_listview_next_page).performClick(); // the nearby answer holds every shop: no second page
        assertEquals(nearby, settled(a));
        district.onItemSelected(null, null, 0, 0); // 全部
        // Choosing 全部 again goes back to page one.
        assertEquals(PAGE_1, settled(a));
    }

    @Test
    public void nextPageAfterAnAreaButtonLoadsTheSecondPage() throws Exception {
        IndexActivity a = shops();
        a.findViewById(R.id.product_area_wrapper).performClick();
        Intent area = shadowOf(a).getNextStartedActivityForResult().intent;
        CharSequence[] stack = {"{\"id\":440000,\"name\":\"广东省\"}", "{\"id\":440300,\"name\":\"深圳市\"}"};
        // A two-level stack, province then city, picks 深圳市.
        shadowOf(a).receiveResult(area, Activity.RESULT_OK, new Intent().putExtra(AreaActivity.BUNDLE_KEY_SELECTED_AREA_STACK, stack));
        settled(a);
        a.findViewById(R.id.abs_listview_next_page).performClick();
        assertEquals("[华强北数码城, 南山鲜果铺, 天河电器行, 福田手机专卖]", settled(a));
        ((ViewGroup) a.findViewById(R.id.index_3_shop_areas)).getChildAt(1).performClick(); // 深圳市
        assertEquals(PAGE_1, settled(a));
        a.findViewById(R.id.abs_listview_next_page).performClick();
        // Under the city button the next page adds only 福田手机专卖, unlike the page loaded right after
        // the picker, which also brought 天河电器行.
        assertEquals(PAGE_1.replace("]", ", 福田手机专卖]"), settled(a));
    }

    private IndexActivity shops() throws Exception {
        IndexActivity a = open(IndexActivity.class, null);
        a.findViewById(R.id.index_tab_3).performClick();
        assertEquals(PAGE_1, settled(a));
        ((SliderLayout) a.findViewById(R.id.index_3_shop_pager)).stopAutoCycle();
        return a;
    }

    private static Intent started(Activity a) {
        // Removes the intent it returns from the queue, so each action is read exactly once.
        return shadowOf(a).getNextStartedActivity();
    }

    /** The shop list's names once every request has been answered. */
    private static String settled(IndexActivity a) throws Exception {
        answered();
        ListView list = a.findViewById(R.id.shop_list_items);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof JSONObject) names.add(((JSONObject) item).optString("name"));
        }
        return names.toString();
    }
}
