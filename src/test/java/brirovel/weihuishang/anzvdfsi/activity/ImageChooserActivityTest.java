/*
 * Drives registration from start to finish against the test platform server. It picks a PNG, waits
 * for the upload and checks the thumbnail, chooses an area three levels deep and fills and submits
 * the form. It then signs in with the new account and checks the server's record of the shop,
 * uploaded image bytes included. A second test stops the server before the pick and expects a
 * failure toast and a cancelled result. pickImage answers the chooser's content request with a
 * file it writes, and returnResult hands a finished activity's result back by hand.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.weihuishang.brirovel.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;
import brirovel.weihuishang.anzvdfsi.util.SharedPrefUtil;

public class ImageChooserActivityTest extends PlatformTestCase {

    @Test
    public void registerUploadsTheShopImage() throws Exception {
        RegisterActivity reg = open(RegisterActivity.class, new Intent(mApp, RegisterActivity.class));
        // A null view is passed; the call is expected not to use it.
        reg.gotoImageChooser(null);
        ImageChooserActivity chooser = openStarted(reg, ImageChooserActivity.class);
        byte[] png = pickImage(chooser);
        // The chooser finishes by itself once the upload has been answered.
        waitFor("the upload", chooser::isFinishing);
        returnResult(reg, chooser);
        View image = reg.findViewById(R.id.reg_shop_image);
        // The tag is expected to hold the uploaded image's URL, which is compared with thumbs_url
        // below.
        waitFor("the thumbnail", () -> image.getTag() != null);
        assertEquals(View.VISIBLE, image.getVisibility());

        reg.findViewById(R.id.reg_shop_area_txt).performClick();
        AreaActivity area = openStarted(reg, AreaActivity.class);
        ListView list = area.findViewById(R.id.area_items);
        for (String name : new String[]{"广东省", "深圳市", "南山区"}) {
            // Each level's rows load only after the previous tap; the last row has no children, so
            // tapping it confirms and finishes the chooser.
            waitFor(name, () -> position(list, name) >= 0);
            int i = position(list, name);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        returnResult(reg, area);
        // The text is the space-joined name string that AreaActivity returns.
        assertEquals("广东省 深圳市 南山区", text(reg, R.id.reg_shop_area_txt));

        String[][] form = {{"13900000009", "reg_phone"}, {"abc123", "reg_passwd"}, {"abc123", "reg_passwd2"},
                {"蛇口海鲜档", "reg_shop_name"}, {"海上世界1号", "reg_shop_addr"}, {"每日鲜活", "reg_shop_intro"}, {"海鲜批发零售", "reg_shop_desc"}};
        // Each pair is value then view id name, resolved through the resources at run time.
        for (String[] field : form) {
            ((EditText) reg.findViewById(reg.getResources().getIdentifier(field[1], "id", reg.getPackageName()))).setText(field[0]);
        }
        reg.findViewById(R.id.reg_do_reg).performClick();
        // Submitting first asks for confirmation; the positive button sends the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the registration", reg::isFinishing);
        assertEquals("操作成功，赶快进入店铺发布您的商品吧。", ShadowToast.getTextOfLatestToast());
        // LoginActivity reads this saved phone number, as the next lines check.
        assertEquals("13900000009", SharedPrefUtil.get(mApp, "PREFS_KEY_USERNAME", null));

        LoginActivity login = open(LoginActivity.class, new Intent(mApp, LoginActivity.class));
        assertEquals("13900000009", text(login, R.id.login_phone));
        ((EditText) login.findViewById(R.id.login_passwd)).setText("abc123");
        login.findViewById(R.id.login_do_login).performClick();
        waitFor("the login", login::isFinishing);
        // The server reports the id of the shop the session is logged in as, the same id queried
        // next.
        assertEquals("6", api("a=logined"));
        JSONObject info = new JSONObject(api("a=shop_detail&id=6")).getJSONObject("info");
        // The three fields are joined with no separator to match the chosen path.
        assertEquals("广东省深圳市南山区", info.getString("province") + info.getString("city") + info.getString("country"));
        assertEquals(image.getTag(), info.getString("thumbs_url"));
        try (InputStream in = new URL(info.getString("thumbs_url")).openStream()) {
            // The stored image must match the picked PNG byte for byte.
            assertArrayEquals(png, in.readAllBytes());
        }
    }

    @Test
    public void failedUploadSaysSo() throws Exception {
        ImageChooserActivity chooser = open(ImageChooserActivity.class, new Intent(mApp, ImageChooserActivity.class));
        // Stopping the server before the pick makes the upload itself fail.
        stopPlatformServer();
        pickImage(chooser);
        waitFor("the failure", chooser::isFinishing);
        assertEquals("图片上传失败，请重新上传", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
    }

    /** Hands the chooser a small PNG file as the picked image; returns its bytes. */
    private byte[] pickImage(ImageChooserActivity chooser) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 300×200 PNG; PNG is lossless, so the quality of 100 does not change the bytes.
        Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        File file = new File(mApp.getFilesDir(), "shop.png");
        Files.write(file.toPath(), out.toByteArray());
        // The chooser must already have asked for content with ACTION_GET_CONTENT; its request is
        // answered with the file below.
        Intent pick = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(chooser).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return out.toByteArray();
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).optString("name").equals(name)) {
                return i;
            }
        }
        // -1 lets callers poll until the row appears.
        return -1;
    }

    private static void returnResult(Activity to, Activity from) {
        // The finished activity's own intent stands in for the request intent, with its recorded
        // code and data.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
