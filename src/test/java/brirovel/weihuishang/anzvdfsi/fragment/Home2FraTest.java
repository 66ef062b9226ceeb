package brirovel.weihuishang.anzvdfsi.fragment;

import static org.junit.Assert.assertEquals;

import android.widget.AdapterView;
import android.widget.ListView;

import com.weihuishang.brirovel.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;
import brirovel.weihuishang.anzvdfsi.activity.IndexActivity;

public class Home2FraTest extends PlatformTestCase {

    @Test
    public void categoriesOpenTheirSubsOrTheirProducts() throws Exception {
        IndexActivity a = open(IndexActivity.class, null);
        a.findViewById(R.id.index_tab_2).performClick();
        waitFor("top categories", () -> names(a.findViewById(R.id.cat_items)).equals("[数码家电, 食品生鲜]"));
        ListView cats = a.findViewById(R.id.cat_items);
        cats.performItemClick(null, 0, 0);
        waitFor("sub categories", () -> names(cats).equals("[手机通讯, 电脑办公, 家用电器]"));
        assertEquals("数码家电", text(a, R.id.activity_title));
        a.findViewById(R.id.activity_close).performClick();
        waitFor("top categories again", () -> names(cats).equals("[数码家电, 食品生鲜]"));
        assertEquals("所有分类", text(a, R.id.activity_title));
        cats.performItemClick(null, 1, 0);
        waitFor("the category's products", () -> names(a.findViewById(R.id.product_list_items)).equals("[海南芒果, 赣南脐橙]"));
        assertEquals("产品列表", text(a, R.id.activity_title));
    }

    private static String names(AdapterView<?> view) {
        List<String> names = new ArrayList<>();
        for (int i = 0; view != null && view.getAdapter() != null && i < view.getAdapter().getCount(); i++) {
            Object item = view.getAdapter().getItem(i);
            if (item instanceof JSONObject) names.add(((JSONObject) item).optString("name"));
        }
        return names.toString();
    }
}
