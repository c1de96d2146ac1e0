/*
 * A NestedScrollView whose touch scrolling can be switched off, either by the scrollable layout
 * attribute at inflation or by setScrollable later. When it is off, both touch callbacks return
 * false, so the view neither scrolls by dragging nor takes gestures from its children.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import im.crisp.client.R;

public final class LockableScrollView extends NestedScrollView {

    private boolean scrollable;

    public LockableScrollView(@NonNull Context context) {
        // Null attributes still go through readAttributes, leaving scrolling on by default.
        this(context, null);
    }

    public LockableScrollView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public LockableScrollView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    private void readAttributes(@NonNull Context context, @Nullable AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LockableScrollView);
        // Defaults to true when the attribute is absent.
        scrollable = attributes.getBoolean(R.styleable.LockableScrollView_scrollable, true);
        attributes.recycle();
    }

    /**
     * @return Whether the scroll view is scrollable.
     */
    public boolean isScrollable() {
        return scrollable;
    }

    /**
     * Sets whether the scroll view should be scrollable.
     * @param enabled true if the scroll view should be scrollable, false otherwise.
     */
    public void setScrollable(boolean enabled) {
        scrollable = enabled;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // The && short-circuits, so when locked the parent's handler never sees the event and no
        // drag or fling starts.
        return scrollable && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull MotionEvent ev) {
        // Returning false here lets child views keep receiving the touch stream while scrolling is
        // locked.
        return scrollable && super.onInterceptTouchEvent(ev);
    }
}
