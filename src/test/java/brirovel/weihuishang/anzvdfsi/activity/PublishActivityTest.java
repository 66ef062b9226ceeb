/*
 * Publishes a demand from the first shop's my-shop tab and checks that it appears in the shop's
 * list. check types into one field, calls doPublish directly and expects the next validation
 * toast, so the calls trace the order of the form's checks. The image chooser's reply is faked
 * with a downloaded picture. The finished PublishActivity's result is handed back to the index
 * screen with receiveResult.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.weihuishang.brirovel.R;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class PublishActivityTest extends PlatformTestCase {

    private static void check(PublishActivity activity, int id, String text, String tip) {
        ((EditText) activity.findViewById(id)).setText(text);
        activity.doPublish(null);
        assertEquals(tip, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksTheFormThenPublishesADemandThatMyShopLists() throws Exception {
        logInAsShop1();
        IndexActivity index = open(IndexActivity.class, null);
        index.findViewById(R.id.index_tab_4).performClick();
        waitForText(index, R.id.shop_name, "华强北数码城");
        index.findViewById(R.id.shop_do_demand).performClick();
        index.findViewById(R.id.shop_goto_publish_2).performClick();
        PublishActivity publish = openStarted(index, PublishActivity.class);

        check(publish, R.id.publish_product_name, "", "好的的产品名称是成功的开始，请输入产品名称");
        check(publish, R.id.publish_product_name, "求购 耳机", "产品是推广的灵魂，请选择一张产品图片");
        // The activity has started an image chooser for a result, and its intent is needed to
        // route the faked reply.
        Intent chooser = shadowOf(publish).getNextStartedActivityForResult().intent;
        File thumb = new File(mApp.getCacheDir(), "thumb.png");
        try (InputStream in = new URL(mHost + "/images/header.png").openStream()) {
            // A real image from the test server is saved in the cache directory, so the thumbnail
            // paths in the reply point to a readable file.
            Files.write(thumb.toPath(), in.readAllBytes());
        }
        shadowOf(publish).receiveResult(chooser, Activity.RESULT_OK, new Intent()
                .putExtra("BUNDLE_KEY_THUMBNAILS", new CharSequence[]{thumb.getPath(), thumb.getPath()})
                .putExtra("BUNDLE_KEY_THUMBNAIL_SERVER_TMP_URL", mHost + "/images/header.png"));
        waitFor("the image", () -> publish.findViewById(R.id.publish_product_image).getTag() != null);
        check(publish, R.id.publish_product_price, "", "请输入产品售价");
        check(publish, R.id.publish_product_price, "88", "请选择店铺分类");
        // An accepted price is reformatted with two decimals.
        assertEquals("88.00", text(publish, R.id.publish_product_price));

        // Categories load behind the loading dialog, so the type picker is only opened once that
        // dialog has closed.
        waitFor("the categories", () -> !publish.mLoadingDialog.isShowing());
        publish.findViewById(R.id.publish_product_type).performClick();
        // Chooses the third category, which the last assertion expects to find on the saved
        // product 117.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        check(publish, R.id.publish_product_intro, "", "请输入产品简介");
        check(publish, R.id.publish_product_intro, "蓝牙耳机", "请输入产品描述");
        ((EditText) publish.findViewById(R.id.publish_product_desc)).setText("要 10 副");
        publish.doPublish(null);
        waitFor("the publishing", publish::isFinishing);

        shadowOf(index).receiveResult(publish.getIntent(), Activity.RESULT_OK, shadowOf(publish).getResultIntent());
        ListView list = index.findViewById(R.id.shop_product_items);
        // The shop's list then holds three entries, the new demand among them.
        waitFor("the new demand", () -> list.getAdapter().getCount() == 3);
        assertTrue(api("a=product_detail&id=117").contains("\"typename\":\"电脑办公\""));
    }
}
