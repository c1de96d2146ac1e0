package im.crisp.client.internal.util;

import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import im.crisp.client.R;
import im.crisp.client.internal.drawable.ResourceUtils;

import java.util.List;

/**
 * Keeps a bottom sheet above the soft keyboard and the system bars, acting both as the inset
 * listener and as the inset-animation callback. onApplyWindowInsets sets the root view's margins,
 * the sheet's bottom padding and an animation offset from the latest insets. onPrepare records
 * whether the keyboard is animating, onProgress translates the root view by the interpolated share
 * of that offset, and onEnd clears the state and re-dispatches the stored insets. Insets must be
 * applied before progress starts, because onProgress uses rootView.
 */
public final class KeyboardInsetsCallback extends WindowInsetsAnimationCompat.Callback implements OnApplyWindowInsetsListener {

  private static final int IME_TYPE = WindowInsetsCompat.Type.ime();
  /**
   * The type constants are distinct bit flags, so adding them gives the same mask as OR-ing them.
   */
  private static final int SYSTEM_INSETS_TYPES = WindowInsetsCompat.Type.systemBars() + WindowInsetsCompat.Type.displayCutout();
  /**
   * Static and computed once as 10 dp from the first window's density; 0 means it is not computed
   * yet.
   */
  private static int marginPx;

  private WindowInsetsCompat lastInsets;
  private boolean imeAnimating;
  private View rootView;
  private int animationOffset;

  @Nullable
  private static WindowInsetsAnimationCompat findImeAnimation(@NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
    for (WindowInsetsAnimationCompat animation : runningAnimations) {
      if ((animation.getTypeMask() & WindowInsetsCompat.Type.ime()) != 0) {
        return animation;
      }
    }
    return null;
  }

  public KeyboardInsetsCallback(@NonNull Window window) {
    // DISPATCH_MODE_STOP keeps the animation callbacks from being dispatched on to child views.
    super(DISPATCH_MODE_STOP);
    // Let the content be laid out behind the system bars.
    WindowCompat.setDecorFitsSystemWindows(window, false);

    if (marginPx == 0) {
      marginPx = ResourceUtils.dpToPx(window.getContext(), 10);
    }
  }

  @NonNull
  @Override
  public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
    rootView = v;
    View bottomSheet = v.findViewById(R.id.crisp_sdk_bottomsheet);
    // This is the header's last measured height, so it is 0 until the header has been measured.
    int headerHeight = v.findViewById(R.id.crisp_sdk_fragment_header_placeholder).getMeasuredHeight();

    this.lastInsets = insets;

    Insets systemInsets = insets.getInsets(SYSTEM_INSETS_TYPES);
    Insets keyboardInsets = insets.getInsets(IME_TYPE);
    boolean keyboardVisible = insets.isVisible(IME_TYPE);
    // Example: status bar 24, nav bar 48, keyboard 300, header 56, margin 10 gives topMargin 34,
    // paddedTopMargin -32, bottomMarginPadding 300 and topMarginPadding 66, so the header is not
    // taller than the bottom inset.
    int topMargin = systemInsets.top + marginPx;
    int paddedTopMargin = -headerHeight + systemInsets.top;
    int bottomMarginPadding = Math.max(keyboardInsets.bottom, systemInsets.bottom);
    int topMarginPadding = headerHeight + marginPx;
    int headerTallerThanBottomInset = 0;
    if (topMarginPadding > bottomMarginPadding) {
      // Header plus margin is taller than the bottom inset.
      headerTallerThanBottomInset = 1;
    }

    FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
    if (keyboardVisible) {
      if (!imeAnimating) {
        // Keyboard visible without animation: place the view directly at its final position.
        frameLayoutParams.topMargin = paddedTopMargin;
        frameLayoutParams.bottomMargin = 0;
        bottomSheet.setPadding(0, 0, 0, bottomMarginPadding);
      } else {
        // Keyboard opening with animation: the view is translated by the offset while the IME animates.
        animationOffset = -topMarginPadding;
        frameLayoutParams.topMargin = topMargin;
        // With the example numbers the offset is -66; because the header is not taller, the offset
        // comes out of the sheet padding (300 - 66 = 234) instead of the bottom margin.
        frameLayoutParams.bottomMargin = headerTallerThanBottomInset == 1 ? animationOffset : 0;
        bottomSheet.setPadding(0, 0, 0, bottomMarginPadding + (headerTallerThanBottomInset == 1 ? 0 : animationOffset));
      }
    } else {
      frameLayoutParams.bottomMargin = 0;
      if (!imeAnimating) {
        // Keyboard hidden without animation.
        frameLayoutParams.topMargin = topMargin;
        bottomSheet.setPadding(0, 0, 0, bottomMarginPadding);
      } else {
        // Keyboard closing with animation: the view is translated by the offset while the IME animates.
        animationOffset = topMarginPadding;
        frameLayoutParams.topMargin = paddedTopMargin;
        // The extra topMarginPadding matches the positive offset by which onProgress moves the
        // view down while the keyboard closes.
        bottomSheet.setPadding(0, 0, 0, bottomMarginPadding + topMarginPadding);
      }
    }

    // Only the horizontal insets become padding; the vertical ones are handled by the margins and
    // the sheet padding.
    v.setPadding(systemInsets.left, 0, systemInsets.right, 0);
    v.setLayoutParams(frameLayoutParams);

    // The insets are returned unconsumed, so child views still receive them.
    return insets;
  }

  @Override
  public void onPrepare(@NonNull WindowInsetsAnimationCompat animation) {
    WindowInsetsAnimationCompat imeAnimation = findImeAnimation(List.of(animation));
    // Only this starting animation is checked, so a non-keyboard animation sets imeAnimating back
    // to false.
    imeAnimating = imeAnimation != null;
  }

  @Override
  @NonNull
  public WindowInsetsCompat onProgress(
    @NonNull WindowInsetsCompat insets,
    @NonNull List<WindowInsetsAnimationCompat> runningAnimations
  ) {
    if (imeAnimating) {
      WindowInsetsAnimationCompat anim = findImeAnimation(runningAnimations);
      if (anim != null) {
        // The fraction runs from 0 to 1, so an offset of -66 moves the view from 0 up to -66 px.
        rootView.setTranslationY(anim.getInterpolatedFraction() * animationOffset);
      }
    }
    return insets;
  }

  @Override
  public void onEnd(@NonNull WindowInsetsAnimationCompat animation) {
    if (imeAnimating) {
      imeAnimating = false;
      // The offset is cleared first, so the translation set below becomes 0.
      animationOffset = 0;
      if (rootView != null && lastInsets != null) {
        // Re-apply the last received insets once the animation has ended.
        ViewCompat.dispatchApplyWindowInsets(rootView, lastInsets);

        // Reset the translation.
        rootView.setTranslationY(animationOffset);
      }
    }
  }

}
