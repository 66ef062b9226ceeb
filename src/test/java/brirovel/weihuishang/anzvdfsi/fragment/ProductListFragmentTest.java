package brirovel.weihuishang.anzvdfsi.fragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;
import brirovel.weihuishang.anzvdfsi.activity.IndexActivity;

public class ProductListFragmentTest extends PlatformTestCase {

    @Test
    public void listsSortsPagesRefreshesAndCloses() throws Exception {
        IndexActivity a = open(IndexActivity.class, null);
        Bundle args = new Bundle();
        args.putInt("BUNDLE_KEY_CATID", 13);
        a.switchContent(ProductListFragment.FRAGMENT_TAG, args, true);
        waitFor("newest first", () -> names(a).equals("[苹果 iPhone, 硅胶手机壳, 华为 Mate 手机, OPPO 手机]"));
        GridView grid = a.findViewById(R.id.product_list_items);
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.product_img_banner).getVisibility());
        assertEquals(View.INVISIBLE, grid.getAdapter().getView(3, null, grid).findViewById(R.id.product_img_banner).getVisibility());
        a.findViewById(R.id.abs_listview_next_page).performClick();
        waitFor("page 2 appended", () -> names(a).endsWith("OPPO 手机, 大容量充电宝, 小米 手机]"));

        a.findViewById(R.id.product_list_sort_price).performClick();
        waitFor("cheapest first", () -> names(a).equals("[硅胶手机壳, 大容量充电宝, 小米 手机, OPPO 手机]"));
        a.findViewById(R.id.abs_listview_next_page).performClick();
        waitFor("page 2 by price", () -> names(a).endsWith("OPPO 手机, 华为 Mate 手机, 苹果 iPhone]"));
        a.findViewById(R.id.product_list_sort_price).performClick();
        waitFor("dearest first", () -> names(a).equals("[苹果 iPhone, 华为 Mate 手机, OPPO 手机, 小米 手机]"));
        a.findViewById(R.id.product_list_sort_hits).performClick();
        waitFor("fewest hits first", () -> names(a).equals("[OPPO 手机, 苹果 iPhone, 华为 Mate 手机, 大容量充电宝]"));

        ((ProductListFragment) a.getSupportFragmentManager().findFragmentByTag("ProductListFragment")).onRefresh();
        waitFor("refreshed", () -> names(a).equals("[苹果 iPhone, 硅胶手机壳, 华为 Mate 手机, OPPO 手机]"));
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.product_buy).performClick();
        Intent product = shadowOf(a).getNextStartedActivity();
        assertEquals(105, product.getIntExtra("BUNDLE_KEY_PRODUCT_ID", 0));
        a.findViewById(R.id.activity_close).performClick();
        waitForText(a, R.id.activity_title, "所有分类");
    }

    private static String names(IndexActivity a) {
        GridView grid = a.findViewById(R.id.product_list_items);
        List<String> names = new ArrayList<>();
        for (int i = 0; grid != null && grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            Object item = grid.getAdapter().getItem(i);
            if (item instanceof JSONObject) names.add(((JSONObject) item).optString("name"));
        }
        return names.toString();
    }
}
