/*
 * Checks that tapping a product's picture opens the image viewer with exactly one image, and that
 * the image finishes loading. Product 101 is opened, and the test waits for the picture view to
 * carry a tag before clicking it. It then takes the activity that the click started and polls
 * until its single child ImageView has a drawable.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.weihuishang.brirovel.R;

import org.junit.Test;

import brirovel.weihuishang.anzvdfsi.PlatformTestCase;

public class ImageViewerActivityTest extends PlatformTestCase {

    @Test
    public void productPictureOpensTheViewer() throws Exception {
        Intent intent = new Intent(mApp, ProductActivity.class).putExtra(ProductActivity.BUNDLE_KEY_PRODUCT_ID, 101);
        ProductActivity product = open(ProductActivity.class, intent);
        View img = product.findViewById(R.id.product_img);
        // A tag on the picture view is the signal that the product has been bound, so clicking
        // earlier would have nothing to open.
        waitFor("the product", () -> img.getTag() != null);
        img.performClick();
        ImageViewerActivity viewer = openStarted(product, ImageViewerActivity.class);
        ViewGroup images = viewer.findViewById(R.id.image_viewer_images);
        assertEquals(1, images.getChildCount());
        waitFor("the picture", () -> ((ImageView) images.getChildAt(0)).getDrawable() != null);
    }
}
