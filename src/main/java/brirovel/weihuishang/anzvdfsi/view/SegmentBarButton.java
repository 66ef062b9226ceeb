/*
 * performClick updates the selection across the parent's direct children before any listener runs.
 * It then calls the ordinary click listener and, if set, the segment listener with the button and
 * its id.
 */
package brirovel.weihuishang.anzvdfsi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;

// 分段栏中的一个按钮：点击时选中自己，取消同一栏中其他按钮的选中
public class SegmentBarButton extends Button {
    private OnSegmentBarClickListener mOnSegmentBarClickListener;

    public interface OnSegmentBarClickListener {
        void onSegmentBarClick(SegmentBarButton button, int id);
    }

    public SegmentBarButton(Context context) {
        super(context);
    }

    public SegmentBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSegmentBarClickListener(OnSegmentBarClickListener listener) {
        mOnSegmentBarClickListener = listener;
    }

    @Override
    public boolean performClick() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup bar = (ViewGroup) parent;
            for (int i = 0, count = bar.getChildCount(); i < count; i++) {
                View child = bar.getChildAt(i);
                if (child != this && child instanceof SegmentBarButton) {
                    child.setSelected(false);
                }
            }
        }
        // Selecting before super.performClick means an OnClickListener already sees the new state.
        // Views of other types, and buttons inside nested groups, are left untouched.
        setSelected(true);
        super.performClick();
        if (mOnSegmentBarClickListener != null) {
            // getId() is View.NO_ID (-1) when no id was set. Clicking an already selected button
            // notifies again.
            mOnSegmentBarClickListener.onSegmentBarClick(this, getId());
        }
        return true;
    }
}
