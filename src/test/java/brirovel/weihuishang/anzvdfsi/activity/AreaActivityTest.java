/*
 * Robolectric tests of AreaActivity against the test platform server. The first reaches the
 * chooser from the shop tab of IndexActivity, confirms after one level and checks the filtered
 * shop list and its area button. It then confirms with nothing chosen and checks that the filter
 * is cleared. The second stops the server before a drill-down and checks that the failed fetch
 * takes the tap back off the stack. Helpers read rows from the area list, tap a row by name, list
 * the shop names and pass an activity result back by hand.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weihuishang.brirovel.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class AreaActivityTest extends PlatformTestCase {

    @Test
    public void provinceFiltersTheShopListAndNothingClearsIt() throws Exception {
        IndexActivity index = open(IndexActivity.class, null);
        // The third tab holds the shop list and the area picker used below.
        index.findViewById(R.id.index_tab_3).performClick();
        waitFor("the shops", () -> !shops(index).isEmpty());
        AreaActivity area = chooseArea(index);
        tap(area, "北京市");
        // The first row's id changes only once the next level has replaced the provinces.
        waitFor("the cities", () -> item(area, 0).getInt("id") == 110100);
        // Confirming here leaves only the province on the stack.
        area.findViewById(R.id.area_do_confirm).performClick();
        // Robolectric does not deliver results between activities on its own, so the result is
        // handed over by hand.
        returnResult(index, area);
        // shops() appends a space after every name, hence the trailing space.
        waitFor("Beijing's shops", () -> shops(index).equals("朝阳办公用品 "));
        LinearLayout buttons = index.findViewById(R.id.index_3_shop_areas);
        assertEquals(View.VISIBLE, buttons.getVisibility());
        // One button for the single chosen level.
        assertEquals(1, buttons.getChildCount());
        Button beijing = (Button) buttons.getChildAt(0);
        assertEquals("北京市", beijing.getText().toString());
        beijing.performClick();
        // Clicking the area button starts a new load, which shows the dialog until the answer
        // arrives.
        assertTrue(index.mLoadingDialog.isShowing());
        waitFor("the shops again", () -> !index.mLoadingDialog.isShowing());
        assertEquals("朝阳办公用品 ", shops(index));

        AreaActivity top = chooseArea(index);
        // A fresh chooser with nothing tapped returns an empty selection, which means every area.
        top.findViewById(R.id.area_do_confirm).performClick();
        returnResult(index, top);
        assertEquals(View.GONE, buttons.getVisibility());
        waitFor("all shops again", () -> shops(index).equals("华强北数码城 南山鲜果铺 "));
    }

    @Test
    public void failedFetchUndoesTheChoice() throws Exception {
        AreaActivity area = open(AreaActivity.class, new Intent(mApp, AreaActivity.class));
        waitFor("the provinces", () -> area.findViewById(R.id.area_items) != null && item(area, 0) != null);
        // The provinces are already loaded, so only the next fetch fails.
        stopPlatformServer();
        tap(area, "广东省");
        waitFor("the error", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("获取数据失败"));
        area.findViewById(R.id.area_do_confirm).performClick();
        // The failed fetch popped the tapped province, so the confirmed stack is empty.
        assertEquals(0, shadowOf(area).getResultIntent()
                .getCharSequenceArrayExtra(AreaActivity.BUNDLE_KEY_SELECTED_AREA_STACK).length);
    }

    private AreaActivity chooseArea(IndexActivity index) throws Exception {
        index.findViewById(R.id.product_area_wrapper).performClick();
        AreaActivity area = openStarted(index, AreaActivity.class);
        // The seeded data has two provinces; waiting for both means the first fetch has finished.
        waitFor("the provinces", () -> ((ListView) area.findViewById(R.id.area_items)).getAdapter().getCount() == 2);
        return area;
    }

    private static JSONObject item(AreaActivity area, int position) {
        ListAdapter adapter = ((ListView) area.findViewById(R.id.area_items)).getAdapter();
        // Returns null past the end, so callers can poll until the rows arrive.
        return adapter.getCount() > position ? (JSONObject) adapter.getItem(position) : null;
    }

    private static void tap(AreaActivity area, String name) {
        ListView list = area.findViewById(R.id.area_items);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item(area, i).optString("name").equals(name)) {
                // The row view comes from the adapter itself, and position and id are both i, as
                // onItemClick expects.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
    }

    private static String shops(IndexActivity index) {
        ListView list = index.findViewById(R.id.shop_list_items);
        if (list == null || list.getAdapter() == null) {
            return "";
        }
        // The shop list has header or footer views, so its adapter wraps the one that holds the
        // items.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(((JSONObject) adapter.getItem(i)).optString("name")).append(' ');
        }
        return names.toString();
    }

    private static void returnResult(IndexActivity index, AreaActivity area) {
        // The chooser's own intent stands in for the request intent; code and data come from what
        // the chooser set.
        shadowOf(index).receiveResult(area.getIntent(), shadowOf(area).getResultCode(), shadowOf(area).getResultIntent());
    }
}
