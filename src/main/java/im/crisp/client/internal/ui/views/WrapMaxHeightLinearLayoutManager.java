/*
 * A LinearLayoutManager, horizontal by default, whose reported height only grows: each measure
 * pass reports the largest height seen so far, so the RecyclerView does not shrink when shorter
 * items scroll in.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public final class WrapMaxHeightLinearLayoutManager extends LinearLayoutManager {

    private int maxHeight = 0;

    public WrapMaxHeightLinearLayoutManager(Context context) {
        this(context, LinearLayoutManager.HORIZONTAL, false);
    }

    public WrapMaxHeightLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @SuppressWarnings("unused")
    public WrapMaxHeightLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setMeasuredDimension(int widthSize, int heightSize) {
        // For example, passes measuring 120 and then 80 both report 120; only after resetMaxHeight
        // can the next pass report 80.
        if (heightSize > maxHeight) {
            maxHeight = heightSize;
        }

        super.setMeasuredDimension(widthSize, maxHeight);
    }

    public void resetMaxHeight() {
        maxHeight = 0;
    }
}
