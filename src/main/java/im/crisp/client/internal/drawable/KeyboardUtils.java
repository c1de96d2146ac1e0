/*
 * Shows or hides the soft keyboard for a view through InputMethodManager, and detects a connected,
 * exposed hardware keyboard from the current Configuration; showing is skipped when one is
 * present.
 */
package im.crisp.client.internal.drawable;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class KeyboardUtils {

    /*
     * Show Keyboard
     */

    public static void showKeyboard(@NonNull final View view) {
        final Context context = view.getContext();

        // SHOW_IMPLICIT marks the request as not an explicit user action, so the system may
        // decline to show the keyboard.
        if (context != null && !hasHardwareKeyboard(context)) {
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /*
     * Hide Keyboard
     */

    public static void hideKeyboard(@Nullable final View view) {
        final Context context = (view != null) ? view.getContext() : null;

        if (context != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the view's window token; if the view is detached the token is null and nothing
            // is hidden. Flag 0 adds no extra conditions.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /*
     * Hardware Keyboard State
     */

    public static boolean isHardwareKeyboardAttached(@NonNull final View view) {
        final Context context = view.getContext();

        return (context != null) && hasHardwareKeyboard(context);
    }

    private static boolean hasHardwareKeyboard(@NonNull final Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // Both checks are needed: a device can report a keyboard type while that keyboard is
        // hidden, and only HARDKEYBOARDHIDDEN_NO means it is currently exposed.
        return configuration.keyboard != Configuration.KEYBOARD_NOKEYS && configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }
}
