/*
 * ViewPager that ignores touch input while the view is disabled, so it neither intercepts nor
 * handles swipes; when enabled it behaves exactly like the base pager.
 */
package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * Advanced {@link ViewPager} that ignores all touch events when disabled.
 */
public class DisableableViewPager extends ViewPager {

  public DisableableViewPager(@NonNull Context context) {
    super(context);
  }

  public DisableableViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    // When disabled, the short-circuit skips super and returns false, so events stay with the
    // child pages and the pager never starts a drag.
    return this.isEnabled() && super.onInterceptTouchEvent(ev);
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    return this.isEnabled() && super.onTouchEvent(ev);
  }

}
