package im.crisp.client.internal.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * A {@link Drawable} that draws a single line of text.
 */

public final class TextDrawable extends Drawable {

    /**
     * Only the text is kept; its size is measured once in the constructor, so later paint changes
     * do not update the bounds.
     */
    private final String text;
    private final Paint paint;
    private final Paint referencePaint;
    private int textWidth;
    private int textHeight;

    /**
     * Constructs a drawable that shows some text.
     * @param text  Characters to display
     * @param refTextView   {@link TextView} instance whose paint will be referenced
     * @param textSize  Font size to resize text, in {@code sp}
     */
    public TextDrawable(@NonNull String text, @NonNull TextView refTextView, int textSize) {
        this(text, refTextView, textSize, false);
    }

    /**
     * Constructs a drawable that shows some text.
     * @param text  Characters to display
     * @param refTextView   {@link TextView} instance whose paint will be referenced
     * @param textSize  Font size to resize text, in {@code sp}
     * @param useReferenceStyle Set to {@code true} if copy paint style instance from
     *                          {@code refTextView}
     */
    public TextDrawable(@NonNull String text, @NonNull TextView refTextView,
                        int textSize, boolean useReferenceStyle) {
        this.text = text;
        // The TextView's own paint is held, not a copy; drawing uses the drawable's own paint.
        referencePaint = refTextView.getPaint();
        if (useReferenceStyle) {
            // The copy takes the TextView's size, typeface and colour, so textSize is ignored on
            // this path.
            paint = new Paint(referencePaint);
        } else {
            paint = new Paint();
            // Converts sp to pixels using the display metrics, e.g. 14sp at density 2 with font
            // scale 1 gives 28px.
            paint.setTextSize(
                    TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_SP,
                            textSize,
                            refTextView.getResources().getDisplayMetrics()
                    )
            );
            paint.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Must run after the paint is configured, because the width and height depend on its size
        // and typeface.
        measure();
    }

    private void measure() {
        // Rounds the width up so the last partly covered pixel column is not clipped.
        textWidth = (int) Math.ceil(paint.measureText(text, 0, text.length()));
        // With a null argument this returns the line spacing in pixels, which becomes the
        // drawable's height.
        textHeight = paint.getFontMetricsInt(null);
        // Bounds match the intrinsic size so the drawable can be used without a later setBounds
        // call.
        setBounds(0, 0, textWidth, textHeight);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final float x = 0;
        // Text is drawn on a baseline placed one descent above the bottom edge, so descenders stay
        // inside the bounds.
        final float baseline = getBounds().bottom - paint.descent();
        canvas.drawText(text, x, baseline, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public int getAlpha() {
        return paint.getAlpha();
    }

    @Override
    public int getOpacity() {
        // Opacity follows only the paint alpha: 0 is transparent, 255 is opaque and any other
        // value is translucent.
        switch (paint.getAlpha()) {
            case 0:
                return PixelFormat.TRANSPARENT;
            case 255:
                return PixelFormat.OPAQUE;
            default:
                return PixelFormat.TRANSLUCENT;
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public ColorFilter getColorFilter() {
        return paint.getColorFilter();
    }

    @Override
    public int getIntrinsicWidth() {
        return textWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return textHeight;
    }
}
