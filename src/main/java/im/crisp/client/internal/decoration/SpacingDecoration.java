package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.drawable.ResourceUtils;

/**
 * A custom {@link RecyclerView.ItemDecoration} class that shifts every item but the first one by a
 * negative horizontal spacing, so that items overlap.
 *
 * @see RecyclerView.ItemDecoration
 * @see RecyclerView
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SpacingDecoration(int pSpacing) {
        spacing = pSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect pOutRect, @NonNull View pView, @NonNull RecyclerView pParent, @NonNull RecyclerView.State pState) {
        Context context = pView.getContext();
        int spacingPx;
        // getChildLayoutPosition returns -1 for a view with no layout position; such a view gets
        // the negative offset.
        if (pParent.getChildLayoutPosition(pView) == 0) {
            // No need to add spacing to the first item
            spacingPx = 0;
        } else {
            // A negative offset pulls the item back over its predecessor, so with spacing 8dp each
            // item overlaps the previous one by 8dp.
            spacingPx = -ResourceUtils.dpToPx(context, spacing);
        }
        // In right-to-left layouts the predecessor lies to the right, so the overlap goes on the
        // right edge.
        if (ResourceUtils.isRtl(context)) {
            // The spacing should be placed before the image in the context of right-to-left layouts
            pOutRect.right = spacingPx;
        } else {
            pOutRect.left = spacingPx;
        }
    }
}
