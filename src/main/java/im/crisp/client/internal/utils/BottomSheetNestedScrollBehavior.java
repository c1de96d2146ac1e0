/*
 * Extends the bottom sheet behavior so it can work with several nested scrolling views instead of
 * one. Each layout of the sheet collects its visible nested-scrolling descendants. Each
 * intercepted touch then uses reflection to point the behavior's private scrolling-child reference
 * at the collected view under the finger, before the stock handling runs.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.external.Crisp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;

public final class BottomSheetNestedScrollBehavior extends BottomSheetBehavior<View> {

    private ArrayList<WeakReference<View>> nestedScrollChildRefs = new ArrayList<>();

    public BottomSheetNestedScrollBehavior() {
        super();
    }

    public BottomSheetNestedScrollBehavior(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    private void collectNestedScrollViews(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        if (ViewCompat.isNestedScrollingEnabled(view)) {
            // Parents are added before their children, so the list is in depth-first pre-order.
            nestedScrollChildRefs.add(new WeakReference<>(view));
        }

        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup group = (ViewGroup) view;
        int childCount = group.getChildCount();
        for (int index = 0; index < childCount; index++) {
            collectNestedScrollViews(group.getChildAt(index));
        }
    }

    @Override
    public boolean onLayoutChild(@NonNull CoordinatorLayout parent, @NonNull View child, int layoutDirection) {
        boolean result = super.onLayoutChild(parent, child, layoutDirection);
        // The list is rebuilt on each layout so that views added, removed or hidden since the last
        // pass are accounted for.
        nestedScrollChildRefs.clear();
        collectNestedScrollViews(child);
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull CoordinatorLayout parent, @NonNull View child, @NonNull MotionEvent event) {
        for (WeakReference<View> nestedScrollChildRef : nestedScrollChildRefs) {
            // Weak references let removed views be freed; references that have been cleared are
            // skipped.
            View nestedScrollChild = nestedScrollChildRef != null ? nestedScrollChildRef.get() : null;
            if (nestedScrollChild == null) {
                continue;
            }

            // When several collected views contain the touch point, each one overwrites the field
            // in turn, so the last in collection order is kept and a descendant is chosen over its
            // ancestor.
            if (!parent.isPointInChildBounds(nestedScrollChild, Math.round(event.getX()), Math.round(event.getY()))) {
                continue;
            }

            // Point the behavior's private nested scrolling child at the view under the touch
            try {
                Field field = BottomSheetBehavior.class.getDeclaredField("nestedScrollingChildRef");
                field.setAccessible(true);
                field.set(this, nestedScrollChildRef);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                // If the field cannot be found or set, the error is logged and the touch goes to
                // the stock behavior unchanged.
                Crisp.logError(Crisp.TAG, e);
            }
        }

        return super.onInterceptTouchEvent(parent, child, event);
    }
}
