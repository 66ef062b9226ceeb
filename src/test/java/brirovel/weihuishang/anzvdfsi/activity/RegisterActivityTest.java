/*
 * Runs RegisterActivity's form checks in order, starting from the more tab. It then confirms and
 * expects the server to reject a phone number that is already registered. check types into one
 * field, taps the register button and expects the next tip, so each call shows which check comes
 * next. The image and area pickers are answered with faked results through receiveResult.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.weihuishang.brirovel.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class RegisterActivityTest extends PlatformTestCase {

    private static void check(Activity activity, int id, String text, String tip) {
        ((EditText) activity.findViewById(id)).setText(text);
        activity.findViewById(R.id.reg_do_reg).performClick();
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksTheFormInOrderThenShowsTheServersError() throws Exception {
        IndexActivity index = open(IndexActivity.class, null);
        index.findViewById(R.id.index_tab_5).performClick();
        idle();
        index.findViewById(R.id.more_register).performClick();
        RegisterActivity activity = openStarted(index, RegisterActivity.class);
        // No location has been found in this test, so the location line shows its fallback text.
        assertEquals("无法获取您的位置，无法显示附件的店铺\n(请返回首页刷新定位)", text(activity, R.id.reg_location));

        check(activity, R.id.reg_phone, "", "登录手机不能为空");
        check(activity, R.id.reg_phone, "13800000001", "登录密码不能为空");
        // Passwords must be 6 to 12 characters long: 5 and 13 characters are refused, and 6
        // passes.
        check(activity, R.id.reg_passwd, "12345", "登录密码最小为 6 位");
        check(activity, R.id.reg_passwd, "1234567890123", "登录密码最长为 12 位");
        check(activity, R.id.reg_passwd, "123456", "确认密码不能为空");
        check(activity, R.id.reg_passwd2, "654321", "两次输入的密码不一致，请重新输入");
        check(activity, R.id.reg_passwd2, "123456", "创意的店名是成功的开始，请输入店名！");
        check(activity, R.id.reg_shop_name, "新店", "再好的店铺都需要形象推广，请上传店铺图片！");

        // Called directly with a null view. The chooser it starts is then answered with a
        // downloaded image saved as thumb.png.
        activity.gotoImageChooser(null);
        File thumb = new File(mApp.getCacheDir(), "thumb.png");
        try (InputStream in = new URL(mHost + "/images/header.png").openStream()) {
            Files.write(thumb.toPath(), in.readAllBytes());
        }
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("BUNDLE_KEY_THUMBNAILS", new CharSequence[]{thumb.getPath(), thumb.getPath()})
                        .putExtra("BUNDLE_KEY_THUMBNAIL_SERVER_TMP_URL", mHost + "/images/header.png"));
        waitFor("the shop image", () -> activity.findViewById(R.id.reg_shop_image).getTag() != null);
        // With the image set, an empty address still reports the missing area, so the area is
        // checked before the address.
        check(activity, R.id.reg_shop_addr, "", "请选择店铺所在区域！");

        activity.findViewById(R.id.reg_shop_area_txt).performClick();
        // The faked area reply carries all three levels: province, city and district.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("BUNDLE_KEY_SELECTED_AREA_STACK", new CharSequence[]{"{\"id\":440000,\"name\":\"广东省\"}",
                        "{\"id\":440300,\"name\":\"深圳市\"}", "{\"id\":440305,\"name\":\"南山区\"}"})
                        .putExtra("BUNDLE_KEY_SELECTED_AREA_STRING", "广东省 深圳市 南山区"));
        check(activity, R.id.reg_shop_addr, "", "请补充详细地址（不需要填省市区）！");
        check(activity, R.id.reg_shop_addr, "科技园1号", "请用一句话推广您的店铺！");
        check(activity, R.id.reg_shop_intro, "好店", "请说明您的主营业务！");
        ((EditText) activity.findViewById(R.id.reg_shop_desc)).setText("数码");

        activity.findViewById(R.id.reg_do_reg).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认注册店铺吗？", shadowOf(confirm).getMessage().toString());
        // Confirming sends the registration, and the poll waits for a dialog that is neither the
        // confirmation nor the loading dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the failure", () -> ShadowAlertDialog.getLatestAlertDialog() != confirm
                && ShadowAlertDialog.getLatestAlertDialog() != activity.mLoadingDialog);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("操作失败", shadowOf(failure).getTitle().toString());
        // The phone number used is already registered on the server, so a failure dialog is the
        // expected outcome.
        assertEquals("该手机号已注册", shadowOf(failure).getMessage().toString());
    }
}
