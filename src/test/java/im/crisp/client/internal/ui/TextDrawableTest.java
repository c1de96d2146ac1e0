/*
 * Draws a TextDrawable into a Canvas subclass that records the text's measured glyph box and
 * baseline instead of painting. It then checks that the glyphs sit inside the drawable's own
 * bounds. The reference TextView sets a 200 px text size, and native graphics mode lets Paint
 * measure real glyphs.
 */
package im.crisp.client.internal.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The text icon drawn beside a choice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextDrawableTest {

    @Test
    public void textOfItsOwnSizeIsDrawnWithinItsBounds() {
        final TextView reference = new TextView(RuntimeEnvironment.getApplication());
        reference.setTextSize(TypedValue.COMPLEX_UNIT_PX, 200);
        final TextDrawable drawable = new TextDrawable("Wg", reference, 14);
        final Rect glyphs = new Rect();
        // Stays NaN until drawText runs; if the drawable never draws text, the glyph rect stays
        // empty and the assertion fails.
        final float[] baseline = {Float.NaN};

        drawable.draw(new Canvas() {
            @Override
            public void drawText(@NonNull String text, float x, float y, @NonNull Paint paint) {
                paint.getTextBounds(text, 0, text.length(), glyphs);
                baseline[0] = y;
            }
        });

        // From the top of the W to the bottom of the g, to a pixel.
        final Rect bounds = drawable.getBounds();
        // getTextBounds is relative to the baseline, so top is negative; adding y gives canvas
        // coordinates, and one pixel of slack is allowed on each side.
        assertTrue(glyphs + " at " + baseline[0] + " in " + bounds, !glyphs.isEmpty()
                && baseline[0] + glyphs.top >= bounds.top - 1 && baseline[0] + glyphs.bottom <= bounds.bottom + 1);
    }
}
