package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;
import android.widget.TextView;

import com.weihuishang.brirovel.R;

import org.junit.Test;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class IndexActivityTest extends PlatformTestCase {

    @Test
    public void homeTabShowsTheServersIndex() throws Exception {
        final IndexActivity activity = open(IndexActivity.class, null);
        final GridView grid = activity.findViewById(R.id.index_grid);
        waitFor("the promoted products", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 2
                && activity.findViewById(R.id.index_update_time) != null);
        assertEquals("首页", ((TextView) activity.findViewById(R.id.activity_title)).getText().toString());
        assertEquals("华强北数码城", ((TextView) activity.findViewById(R.id.index_promotion_shop_1_name)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.index_update_time)).getText().toString().startsWith("最后更新于"));
    }
}
