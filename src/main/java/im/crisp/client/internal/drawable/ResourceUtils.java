/*
 * Reads display density for dp/px conversion and looks up resource ids by name in the app's own
 * package, for resources referenced only by string name.
 */
package im.crisp.client.internal.drawable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;

public final class ResourceUtils {

    public static float getDensity(@NonNull final Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(@NonNull final Context context, final int dp) {
        // Rounds down: at density 2.75, 10 dp gives 27.5 and returns 27.
        return (int) Math.floor(dp * getDensity(context));
    }

    public static int pxToDp(@NonNull final Context context, final int px) {
        // Also rounds down: 100 px at density 2.75 gives 36.36 and returns 36.
        return (int) Math.floor(px / getDensity(context));
    }

    @SuppressLint("DiscouragedApi")
    @DrawableRes
    public static int resolveDrawableId(@NonNull final Context context, @NonNull final String name) {
        // getIdentifier returns 0 when no drawable of that name exists in the app package, so
        // callers must handle 0.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    @DrawableRes
    public static int getDrawableId(@NonNull final Context context, @NonNull final String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    @StringRes
    public static int getStringId(@NonNull final Context context, @NonNull final String name) {
        // Returns 0 for unknown names; PermissionManager passes the result straight to getString
        // for its rationale button labels.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    @RawRes
    public static int getRawId(@NonNull final Context context, @NonNull final String name) {
        return context.getResources().getIdentifier(name, "raw", context.getPackageName());
    }

    @SuppressLint("DiscouragedApi")
    public static boolean isRtl(@NonNull final Context context) {
        Resources resources = context.getResources();
        // Needs a bool resource named crisp_is_rtl in the app package; without it the id is 0 and
        // getBoolean throws Resources.NotFoundException.
        return resources.getBoolean(resources.getIdentifier("crisp_is_rtl", "bool", context.getPackageName()));
    }
}
