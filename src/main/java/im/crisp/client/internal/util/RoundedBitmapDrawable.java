/*
 * Draws a bitmap filled into a shape with 12dp rounded top corners and square bottom corners. The
 * constructor turns any drawable into a bitmap and sets it as a BitmapShader on the paint.
 * onBoundsChange records the size, and draw builds the rounded path at that size and paints it at
 * the drawable's position. Alpha and color filter go straight to the paint.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.drawable.ResourceUtils;

public final class RoundedBitmapDrawable extends Drawable {

    private final RectF bounds = new RectF();
    private final Paint paint;
    /**
     * Static, so it is computed once from the first instance's context density and then shared by
     * all instances. The eight values are x/y pairs for top-left, top-right, bottom-right and
     * bottom-left, so only the top two corners are rounded.
     */
    private static float[] cornerRadii;

    public RoundedBitmapDrawable(@NonNull Context context, @NonNull Drawable drawable, @NonNull Shader.TileMode tileMode) {
        if (cornerRadii == null) {
            final float cornerRadiusPx = ResourceUtils.dpToPx(context, 12);
            cornerRadii = new float[]{cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, cornerRadiusPx, 0, 0, 0, 0};
        }
        paint = new Paint();
        final BitmapShader shader = new BitmapShader(toBitmap(drawable), tileMode, tileMode);
        paint.setShader(shader);
    }

    private static Bitmap toBitmap(@NonNull Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A non-bitmap drawable is rendered at its intrinsic size; Bitmap.createBitmap throws when
        // either size is zero or negative, as with drawables that report -1.
        final Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the new bitmap, or the drawable would paint into its previous bounds.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    protected void onBoundsChange(@NonNull Rect bounds) {
        super.onBoundsChange(bounds);
        // Bounds are stored from the origin; draw translates the canvas to this drawable's position,
        // so the shape and the bitmap shader move together.
        this.bounds.set(0, 0, bounds.width(), bounds.height());
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Path path = new Path();
        // The path is rebuilt on every draw from the stored size.
        path.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
        final int saveCount = canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        canvas.drawPath(path, paint);
        // Restoring undoes the translation so it does not leak into the caller's later drawing.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the cut-off corners are left transparent.
        return PixelFormat.TRANSLUCENT;
    }

}
