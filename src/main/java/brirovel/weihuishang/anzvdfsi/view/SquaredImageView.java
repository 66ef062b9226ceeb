/*
 * An ImageView that is measured by the usual rules and then forced to be square.
 */
package brirovel.weihuishang.anzvdfsi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// 高度等于宽度的 ImageView
public class SquaredImageView extends ImageView {

    public SquaredImageView(Context context) {
        super(context);
    }

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquaredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The height spec is ignored and the measured width becomes the height too. For example, a
        // width of 320 px gives 320x320 even if the parent offered less height.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
