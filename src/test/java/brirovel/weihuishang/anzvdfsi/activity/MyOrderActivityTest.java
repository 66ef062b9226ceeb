/*
 * Logs in as the first shop, places an order for product 101 through the server, then handles it
 * in MyOrderActivity. handle taps the first row's handle button, types a remark into the latest
 * dialog and confirms it. rowText reads one view from a freshly built first row. The default time
 * zone is changed so the order time falls in the afternoon, and it is reset at the end.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weihuishang.brirovel.R;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class MyOrderActivityTest extends PlatformTestCase {

    private static void handle(ListView list, String remark) {
        list.getAdapter().getView(0, null, list).findViewById(R.id.my_order_handle).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) form.findViewById(R.id.my_order_form_remark)).setText(remark);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String rowText(ListView list, int id) {
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void handlingAnOrderWithARemarkMovesItToTheHandledOnes() throws Exception {
        // an afternoon hour in the default time zone, that a 12-hour time would show as 03
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        // Picks the offset that puts local time at hour 15. A UTC hour of 10 gives (15 - 10 + 36)
        // % 24 - 12 = 5, so UTC+5 and 10 + 5 = 15; a UTC hour of 20 gives -5. The + 36 keeps the
        // operand positive for hours 0 to 23, so the offset always lies in -12..+11.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((15 - utcHour + 36) % 24 - 12)));
        logInAsShop1();
        post("order", "productid=101&name=%E5%BC%A0%E4%B8%89&tel=13900000000&counts=2&province=440000"
                + "&city=440300&country=440305&addr=1&desc=%E5%B0%BD%E5%BF%AB");
        IndexActivity index = open(IndexActivity.class, null);
        index.findViewById(R.id.index_tab_4).performClick();
        waitForText(index, R.id.shop_name, "华强北数码城");
        index.findViewById(R.id.shop_goto_order).performClick();
        MyOrderActivity orders = openStarted(index, MyOrderActivity.class);
        ListView list = orders.findViewById(R.id.my_order_items);
        waitFor("the unhandled order", () -> list.getAdapter().getCount() == 1);
        // The 14 characters of the order number from index 4 must equal the digits of the shown
        // time, so a time printed as 03 instead of 15 would not match.
        assertEquals(rowText(list, R.id.my_order_sn).substring(4, 18), rowText(list, R.id.my_order_time).replaceAll("\\D", ""));

        // A blank remark is refused locally, and the order must not appear among the handled ones
        // (status=1).
        handle(list, " ");
        assertEquals("为防止遗忘订单处理过程，请输入处理订单的备注", ShadowToast.getTextOfLatestToast());
        assertEquals("{\"list\":[]}", api("a=order_list&status=1"));

        handle(list, "已发货");
        waitFor("the handling", () -> "订单处理成功！".equals(ShadowToast.getTextOfLatestToast()));
        // After success the unhandled list is empty, and switching to status 1 shows the order
        // with its remark.
        assertEquals(0, list.getAdapter().getCount());
        orders.findViewById(R.id.my_order_status_1).performClick();
        waitFor("the handled order", () -> list.getAdapter().getCount() == 1);
        assertEquals("已处理", rowText(list, R.id.my_order_status));
        assertEquals("已发货", rowText(list, R.id.my_order_seller_remark));
        TimeZone.setDefault(null);
    }
}
