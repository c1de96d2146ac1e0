/*
 * Link movement method that also shows a pressed state on a given view while a touch is down. The
 * constructor makes the view clickable and focusable and, on API 23 and above, sets the theme's
 * selectableItemBackground as the view's foreground. onTouchEvent puts that foreground into a
 * pressed state on ACTION_DOWN and restores the saved state on ACTION_UP or ACTION_CANCEL. It then
 * hands every event to LinkMovementMethod, which handles the link click itself.
 */
package im.crisp.client.internal.markdown;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

public final class TouchFeedbackMovementMethod extends LinkMovementMethod {

    private final View view;

    /**
     * Foreground drawable state captured on ACTION_DOWN; null means there is nothing to restore,
     * so restoreState does nothing twice in a row or before the first press.
     */
    private int[] savedState;

    public TouchFeedbackMovementMethod(@NonNull final View view) {
        this.view = view;

        view.setClickable(true);
        view.setFocusable(true);

        // Use the theme's selectable background as foreground to show touch feedback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Context context = view.getContext();
            final Resources.Theme theme = context.getTheme();
            final TypedValue typedValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);

            // A resourceId of 0 means the attribute did not resolve to a resource, so no
            // foreground is set in that case.
            final int resId = typedValue.resourceId;
            if (resId != 0) {
                final Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, theme);
                view.setForeground(drawable);
            }
        }
    }

    private void setPressedState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Drawable foreground = view.getForeground();
            savedState = foreground.getState();
            // state_enabled is sent along with state_pressed so that selectors whose pressed item
            // also requires the enabled state still show the pressed look.
            foreground.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
        }
    }

    private void restoreState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && savedState != null) {
            final Drawable foreground = view.getForeground();
            foreground.setState(savedState);
            savedState = null;
        }
    }

    @Override
    public boolean onTouchEvent(final TextView textView, final Spannable spannable, final MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressedState();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                restoreState();
                break;
        }
        return super.onTouchEvent(textView, spannable, event);
    }
}
