/*
 * Spaces RecyclerView items by setting each item's offsets along the axis given by orientation.
 * Every item except the first gets spacingPx before it, and every item except the last gets
 * spacingPx after it. Adjacent items therefore end up twice spacingPx apart, and the list's outer
 * edges get no spacing. For example, with spacingPx = 16, the bottom inset of one item plus the
 * top inset of the next leave a 32px gap. In horizontal lists under a right-to-left layout, left
 * and right are swapped, so "before" is on the right.
 */
package im.crisp.client.internal.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.drawable.ResourceUtils;

/**
 * Adds spacing between the items of a {@link RecyclerView}
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * The spacing converted once from dp in the constructor and reused for every item.
     */
    private final int spacingPx;
    private final int orientation;

    /**
     * @param context   Context used to convert the spacing to pixels
     * @param orientation   Direction of the spacing
     * @param spacingDp Inset (in DP) to add between items
     */
    public SpacingItemDecoration(@NonNull Context context, int orientation, int spacingDp) {
        this.orientation = orientation;
        spacingPx = ResourceUtils.dpToPx(context, spacingDp);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();
        final boolean isFirstItem = position == 0;
        final boolean isLastItem = position == itemCount - 1;
        final boolean isRtl = ResourceUtils.isRtl(view.getContext());
        // Any orientation value other than VERTICAL is treated as horizontal.
        if (orientation == RecyclerView.VERTICAL) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.top = (isFirstItem ? 0 : spacingPx);
            outRect.bottom = (isLastItem ? 0 : spacingPx);
        } else {
            outRect.top = 0;
            outRect.bottom = 0;
            // In RTL the first item sits at the right edge, so its missing inset moves to the
            // right side and the last item's to the left.
            if (isRtl) {
                outRect.right = (isFirstItem ? 0 : spacingPx);
                outRect.left = (isLastItem ? 0 : spacingPx);
            } else {
                outRect.left = (isFirstItem ? 0 : spacingPx);
                outRect.right = (isLastItem ? 0 : spacingPx);
            }
        }
    }
}
