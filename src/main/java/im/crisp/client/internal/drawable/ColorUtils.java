/*
 * Color helpers that derive translucent variants of one color and wrap colors into ColorStateList
 * objects for view tinting; ButtonTint uses tintStateList.
 */
package im.crisp.client.internal.drawable;

import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

public final class ColorUtils {

    @ColorInt
    public static int withAlpha(@ColorInt int color, float alpha) {
        return Color.argb(
                alphaFromFraction(alpha),
                Color.red(color),
                Color.green(color),
                Color.blue(color)
        );
    }

    public static int alphaFromFraction(float alpha) {
        // Maps a 0..1 fraction to 0..255 by rounding: 0.12f gives 31 (from 30.6) and 0.08f gives
        // 20 (from 20.4). Values outside 0..1 are not clamped here.
        return Math.round(alpha * 255f);
    }

    public static float fractionFromAlpha(int alpha) {
        return alpha / 255f;
    }

    @NonNull
    public static ColorStateList solidColorStateList(@ColorInt int color) {
        // The empty state set matches every state, so this list yields the color in all states.
        return new ColorStateList(
                new int[][]{{}}, // Fallback
                new int[]{color}
        );
    }

    @NonNull
    public static ColorStateList tintStateList(@ColorInt int color) {
        // Compute the alpha variants of the color for the ColorStateList
        int pressed = ColorUtils.withAlpha(color, 0.12f);
        int hovered = ColorUtils.withAlpha(color, 0.08f);

        // ColorStateList picks the first row whose states match, so order matters: pressed wins
        // over focused and hovered, and the empty fallback must stay last or it would match before
        // the others. Views in no listed state get transparent.
        return new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_pressed},
                        new int[]{android.R.attr.state_focused},
                        new int[]{android.R.attr.state_hovered},
                        new int[]{} // Fallback
                },
                new int[]{
                        pressed,
                        pressed,
                        hovered,
                        Color.TRANSPARENT
                }
        );
    }
}
