/*
 * Logs in as shop 1, opens the my-shop tab of IndexActivity and takes ShopEditActivity from its
 * prefilled form through two validation toasts, an area pick and a confirmed save. The edit's
 * result intent is then handed back to the index, which reloads the shop under its new name and
 * district. Last, the shop_detail answer is checked for the location taken from the stored
 * preference. That preference is written before the edit screen opens, so the form shows a known
 * position.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.weihuishang.brirovel.R;


import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;

public class ShopEditActivityTest extends PlatformTestCase {

    @Test
    public void editsTheShopAndMyShopShowsIt() throws Exception {
        logInAsShop1();
        IndexActivity index = open(IndexActivity.class, null);
        index.findViewById(R.id.index_tab_4).performClick();
        waitForText(index, R.id.shop_name, "华强北数码城");
        // after Home1Fra's own location report (the stand-in has no location: it stores 0, 0 and no address)
        SharedPrefUtil.put(mApp, "PREFS_KEY_LOCATION", "{\"addr\":\"南山\",\"latitude\":\"22.5\",\"lontitude\":\"113.9\"}");
        index.findViewById(R.id.shop_goto_edit).performClick();
        ShopEditActivity edit = openStarted(index, ShopEditActivity.class);
        // With a logged-in shop, the user-info section of the form is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.reg_userinfo).getVisibility());
        assertEquals("广东省 深圳市 福田区", text(edit, R.id.reg_shop_area_txt));
        assertEquals("南山\n(113.9, 22.5)", text(edit, R.id.reg_location));

        EditText name = edit.findViewById(R.id.reg_shop_name);
        assertEquals("华强北数码城", name.getText().toString());
        name.setText("");
        // Validation stops at the first failure, so an empty name yields the name toast before the
        // area is checked.
        edit.findViewById(R.id.reg_do_reg).performClick();
        assertEquals("创意的店名是成功的开始，请输入店名！", ShadowToast.getTextOfLatestToast());
        name.setText("华强北数码广场");
        edit.findViewById(R.id.reg_do_reg).performClick();
        // The area text already reads 福田区, yet the area toast still appears: the prefilled text
        // does not count as a selection until the picker returns one.
        assertEquals("请选择店铺所在区域！", ShadowToast.getTextOfLatestToast());

        edit.findViewById(R.id.reg_shop_area_txt).performClick();
        // Answers the area picker's request with a three-level stack of JSON strings, from
        // province to district, plus the display string shown in the field.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("BUNDLE_KEY_SELECTED_AREA_STACK", new CharSequence[]{"{\"id\":440000,\"name\":\"广东省\"}",
                        "{\"id\":440300,\"name\":\"深圳市\"}", "{\"id\":440305,\"name\":\"南山区\"}"})
                        .putExtra("BUNDLE_KEY_SELECTED_AREA_STRING", "广东省 深圳市 南山区"));
        edit.findViewById(R.id.reg_do_reg).performClick();
        // Saving asks for confirmation first; the edit screen finishes only after the save has
        // been answered, hence the waitFor.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the edit", edit::isFinishing);
        assertEquals("操作成功，赶快进入店铺发布您的商品吧。", ShadowToast.getTextOfLatestToast());

        // Robolectric does not deliver results between activities on its own, so the edit's result
        // is handed to the index by hand, keyed by the edit's launching intent.
        shadowOf(index).receiveResult(edit.getIntent(), Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        waitForText(index, R.id.shop_name, "华强北数码广场");
        // The address is rebuilt from the new district and the unchanged street line: 南山区 now
        // stands where 福田区 stood.
        assertEquals("广东省深圳市南山区华强北路1号", text(index, R.id.shop_addr));
        // The platform stores the location longitude first, "113.9,22.5".
        assertTrue(api("a=shop_detail&id=1").contains("\"location\":\"113.9,22.5\""));
    }
}
