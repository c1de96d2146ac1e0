/*
 * A WebView with rounded top corners: after the page draws, onDraw fills everything outside a
 * rounded rectangle with a paint that erases pixels. onSizeChanged keeps that rectangle equal to
 * the view's size, and init builds the path and paint reused on each draw.
 */
package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.drawable.ResourceUtils;

public final class CornerWebView extends WebView {

    /**
     * Shared by every instance and filled only on the first init call, using that instance's
     * context.
     */
    private static float[] radii = null;

    private final RectF bounds = new RectF();

    private Path path;

    private Paint paint;

    public CornerWebView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CornerWebView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CornerWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CornerWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public CornerWebView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, boolean privateBrowsing) {
        super(context, attrs, defStyleAttr, privateBrowsing);
        init(context);
    }

    private void init(@NonNull Context context) {
        if (radii == null) {
            float radius = ResourceUtils.dpToPx(context, 12);
            // Radii come in x and y pairs in top-left, top-right, bottom-right, bottom-left order,
            // so only the two top corners are rounded.
            radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        }

        path = new Path();
        // The inverse fill makes the path cover the area outside the rounded rectangle, which is
        // the part to erase.
        path.setFillType(Path.FillType.INVERSE_WINDING);

        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        // CLEAR turns painted pixels transparent whatever the color, so the corners show what lies
        // behind the view.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The page is drawn first so the corners are cleared on top of it; drawing the path before
        // the page would leave the content's corners visible.
        super.onDraw(canvas);
        path.reset();
        path.addRoundRect(bounds, radii, Path.Direction.CW);
        canvas.drawPath(path, paint);
    }
}
