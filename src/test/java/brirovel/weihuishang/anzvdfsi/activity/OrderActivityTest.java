package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.weihuishang.brirovel.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class OrderActivityTest extends PlatformTestCase {

    @Test
    public void checksTheFormInOrderThenPostsTheOrderToItsShop() throws Exception {
        OrderActivity a = open(OrderActivity.class, new Intent(mApp, OrderActivity.class).putExtra(
                OrderActivity.BUNDLE_KEY_ORDER_PRODUCT, new JSONObject(api("a=product_detail&id=101")).getString("product")));
        assertEquals("华为 Mate 手机", text(a, R.id.order_product_name));
        submit(a, "收货人不能为空");
        ((EditText) a.findViewById(R.id.order_recipient)).setText("张三");
        submit(a, "收货人电话不能为空");
        ((EditText) a.findViewById(R.id.order_phone)).setText("13900000000");
        submit(a, "请确认您的购买数量");
        ((EditText) a.findViewById(R.id.order_count)).setText("2");
        submit(a, "请选择收件人所在区域！");
        chooseArea(a, "{\"id\":440000,\"name\":\"广东省\"}", "{\"id\":440300,\"name\":\"深圳市\"}");
        assertEquals("未选择任何区域", ShadowToast.getTextOfLatestToast());
        submit(a, "请选择收件人所在区域！");
        chooseArea(a, "{\"id\":440000,\"name\":\"广东省\"}", "{\"id\":440300,\"name\":\"深圳市\"}", "{\"id\":440305,\"name\":\"南山区\"}");
        assertEquals("广东省 深圳市 南山区", text(a, R.id.order_area_str));
        submit(a, "请补充详细地址（不需要填省市区）！");
        ((EditText) a.findViewById(R.id.order_addr)).setText("科技园路1号");
        submit(a, "请填写订单备注！");
        ((EditText) a.findViewById(R.id.order_remark)).setText("请尽快发货");
        submit(a, "请填写订单备注！");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认提交订单吗，您提交订单后卖家可能会电话联系您", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        assertEquals("订单提交成功", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("下单成功，订单号："));

        HttpURLConnection login = (HttpURLConnection) new URL(mHost + "/index.php?g=Wap&m=Platform&a=login&token=weipingtai&is_bee=1").openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("username=13800000001&password=123456".getBytes());
        assertEquals(1, new JSONObject(new String(login.getInputStream().readAllBytes(), "UTF-8")).getInt("status"));
        JSONObject order = new JSONObject(api("a=order_list&status=0")).getJSONArray("list").getJSONObject(0);
        assertEquals("101 2 张三 13900000000 广东省深圳市南山区科技园路1号 请尽快发货", order.getInt("product_id") + " " + order.getInt("counts")
                + " " + order.getString("name") + " " + order.getString("tel") + " " + order.getString("addr") + " " + order.getString("desc"));
    }

    private static void submit(OrderActivity a, String tip) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "提交订单", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
    }

    private static void chooseArea(OrderActivity a, CharSequence... stack) {
        a.findViewById(R.id.order_area_str).performClick();
        Intent area = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AreaActivity.class.getName(), area.getComponent().getClassName());
        shadowOf(a).receiveResult(area, Activity.RESULT_OK, new Intent()
                .putExtra(AreaActivity.BUNDLE_KEY_SELECTED_AREA_STACK, stack)
                .putExtra(AreaActivity.BUNDLE_KEY_SELECTED_AREA_STRING, "广东省 深圳市 南山区"));
    }
}
