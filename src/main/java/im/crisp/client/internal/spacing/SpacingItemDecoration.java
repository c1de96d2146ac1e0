/*
 * Pads a RecyclerView list only at its two ends: the first item gets space before it and the last
 * item gets space after it, with no gap between items. The spacing is converted from dp once, and
 * for horizontal lists it is mirrored under a right-to-left layout.
 */
package im.crisp.client.internal.spacing;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.drawable.ResourceUtils;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  private final int orientation;

  private final int spacing;

  public SpacingItemDecoration(@NonNull Context context, int orientation, int spacing) {
    this.orientation = orientation;
    // The spacing is given in dp and stored in pixels, so getItemOffsets can use it directly.
    this.spacing = ResourceUtils.dpToPx(context, spacing);
  }

  @Override
  public void getItemOffsets(
    @NonNull Rect outRect,
    @NonNull View view,
    @NonNull RecyclerView parent,
    @NonNull RecyclerView.State state
  ) {
    int itemPosition = parent.getChildLayoutPosition(view);
    int itemCount = parent.getAdapter().getItemCount();
    boolean isFirst = itemPosition == 0;
    // With a single item, both isFirst and isLast hold, so that item gets spacing on both ends.
    boolean isLast = itemPosition == itemCount - 1;
    boolean rtl = ResourceUtils.isRtl(view.getContext());

    if (orientation == RecyclerView.VERTICAL) {
      outRect.left = 0;
      outRect.right = 0;
      outRect.top = isFirst ? spacing : 0;
      outRect.bottom = isLast ? spacing : 0;
    } else {
      outRect.top = 0;
      outRect.bottom = 0;
      // In a right-to-left layout the first item sits at the right edge, so its leading space goes
      // on the right.
      if (rtl) {
        outRect.right = isFirst ? spacing : 0;
        outRect.left = isLast ? spacing : 0;
      } else {
        outRect.left = isFirst ? spacing : 0;
        outRect.right = isLast ? spacing : 0;
      }
    }
  }

}
