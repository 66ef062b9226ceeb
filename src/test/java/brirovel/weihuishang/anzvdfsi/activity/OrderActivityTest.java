/*
 * Walks OrderActivity's submit checks field by field for product 101, whose JSON is fetched from
 * the server and passed in the intent. fill optionally types into one field, taps the view whose
 * text is 提交订单 and expects the named toast, so each call proves which missing field is reported
 * next. chooseArea fakes AreaActivity's reply with a stack of area JSON strings. After confirming,
 * the test logs in as the product's shop to read the new unhandled order back.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.weihuishang.brirovel.R;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class OrderActivityTest extends PlatformTestCase {
    /**
     * Province and city entries, in the JSON form that AreaActivity returns in its stack.
     */
    private static final String GD = "{\"id\":440000,\"name\":\"广东省\"}", SZ = "{\"id\":440300,\"name\":\"深圳市\"}";

    @Test
    public void checksTheFormInOrderThenPostsTheOrderToItsShop() throws Exception {
        OrderActivity a = open(OrderActivity.class, new Intent(mApp, OrderActivity.class).putExtra(
                OrderActivity.BUNDLE_KEY_ORDER_PRODUCT, new JSONObject(api("a=product_detail&id=101")).getString("product")));
        assertEquals("华为 Mate 手机", text(a, R.id.order_product_name));
        fill(a, 0, null, "收货人不能为空");
        fill(a, R.id.order_recipient, "张三", "收货人电话不能为空");
        fill(a, R.id.order_phone, "13900000000", "请确认您的购买数量");
        fill(a, R.id.order_count, "2", "请选择收件人所在区域！");
        // A stack holding only province and city is refused with a toast and leaves the area
        // unset, as the next submit shows.
        chooseArea(a, GD, SZ);
        assertEquals("未选择任何区域", getTextOfLatestToast());
        fill(a, 0, null, "请选择收件人所在区域！");
        chooseArea(a, GD, SZ, "{\"id\":440305,\"name\":\"南山区\"}");
        assertEquals("广东省 深圳市 南山区", text(a, R.id.order_area_str));
        fill(a, 0, null, "请补充详细地址（不需要填省市区）！");
        fill(a, R.id.order_addr, "科技园路1号", "请填写订单备注！");
        // Filling the remark produces no new toast. The earlier tip is still the latest, and a
        // confirmation dialog opens instead.
        fill(a, R.id.order_remark, "请尽快发货", "请填写订单备注！");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog(); // 确认提交订单吗…
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until a dialog newer than the confirmation appears that is not the loading dialog,
        // which is the server's answer.
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && ShadowAlertDialog.getLatestAlertDialog() != a.mLoadingDialog);
        ShadowAlertDialog done = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("订单提交成功", done.getTitle().toString());

        logInAsShop1();
        JSONObject order = new JSONObject(api("a=order_list&status=0")).getJSONArray("list").getJSONObject(0);
        assertEquals("下单成功，订单号：" + order.getString("sn"), done.getMessage().toString());
        // The stored address joins the area names and the detail line without spaces.
        assertEquals("101 2 广东省深圳市南山区科技园路1号", order.get("product_id") + " " + order.get("counts") + " " + order.get("addr"));
    }

    /** Types the text into the field with that id (if any), taps 提交订单 and expects that tip. */
    private static void fill(OrderActivity a, int id, String text, String tip) {
        if (text != null) ((TextView) a.findViewById(id)).setText(text);
        ArrayList<View> submit = new ArrayList<>();
        // The submit button is found by its text rather than by an id.
        a.getWindow().getDecorView().findViewsWithText(submit, "提交订单", View.FIND_VIEWS_WITH_TEXT);
        submit.get(0).performClick();
        assertEquals(tip, getTextOfLatestToast());
    }

    private static void chooseArea(OrderActivity a, CharSequence... stack) {
        a.findViewById(R.id.order_area_str).performClick();
        Intent area = shadowOf(a).getNextStartedActivityForResult().intent;
        // The string extra is the same three-level text on every call, so only the stack decides
        // whether the area is accepted.
        shadowOf(a).receiveResult(area, Activity.RESULT_OK, new Intent().putExtra(AreaActivity.BUNDLE_KEY_SELECTED_AREA_STACK, stack)
                .putExtra(AreaActivity.BUNDLE_KEY_SELECTED_AREA_STRING, "广东省 深圳市 南山区"));
    }
}
