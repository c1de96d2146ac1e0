/*
 * Tints a MaterialButton with the pressed, focused and hovered variants from
 * ColorUtils.tintStateList: below Android O they become the background tint, and from O on the
 * ripple color.
 */
package im.crisp.client.internal.drawable;

import android.content.res.ColorStateList;
import android.os.Build;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;

public final class ButtonTint {

    public static void applyTint(@NonNull MaterialButton button, @ColorInt int color) {
        ColorStateList tintState = ColorUtils.tintStateList(color);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            button.setBackgroundTintList(tintState);
        } else {
            button.setRippleColor(tintState);
        }
    }
}
