/*
 * Shows every image URL passed in EXTRA_IMAGES, top to bottom in the order given. Each URL gets
 * its own full-width ImageView, added to the layout's LinearLayout, and ImageLoader fills it.
 */
package brirovel.weihuishang.anzvdfsi.activity;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.weihuishang.brirovel.R;

/**
 * 查看图片
 */
public class ImageViewerActivity extends WeiPingTaiActivity {

    /**
     * 要查看的图片地址, ArrayList&lt;String&gt;
     */
    public static final String EXTRA_IMAGES = "com.github.snowdream.android.apps.imageviewer.IMAGES";

    private LinearLayout image_viewer_images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActivityTitle("查看图片");

        image_viewer_images = getViewById(R.id.image_viewer_images);

        ImageLoader imageLoader = ImageLoader.getInstance();
        for (String url : getIntent().getStringArrayListExtra(EXTRA_IMAGES)) {
            ImageView imageView = new ImageView(this);
            // Together with the full-width, wrap-content layout params, this sizes each view's
            // height to the picture's aspect ratio.
            imageView.setAdjustViewBounds(true);
            image_viewer_images.addView(imageView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageLoader.displayImage(url, imageView);
        }
    }

    @Override
    protected int layoutResID() {
        return R.layout.activity_image_viewer;
    }

    @Override
    protected int menusKeys() {
        return MENU_ID_CLOSE.getKey();
    }
}
