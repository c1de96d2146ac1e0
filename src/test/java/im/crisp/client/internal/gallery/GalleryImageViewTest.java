/*
 * Lays a GalleryImageView out at 100 by 600 pixels with a 3000 by 3000 bitmap, pinches it with two
 * synthetic fingers, and checks that asking for a scale too large to render leaves the shown
 * drawable unchanged. NATIVE graphics mode gives real bitmaps under Robolectric, and fingers
 * builds each two-pointer event.
 */
package im.crisp.client.internal.gallery;

import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Zooming an image of the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryImageViewTest {

    @Test
    public void pinchingALargeImageFarOpenSkipsTheTooLargeStepWithoutBuildingIt() {
        final GalleryImageView view = new GalleryImageView(RuntimeEnvironment.getApplication());
        view.setListener(null);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 600);
        view.setBitmap(Bitmap.createBitmap(3000, 3000, Bitmap.Config.ARGB_8888));

        final long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The second finger goes down with pointer index 1 in the action's index bits, 200 pixels
        // from the first.
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200));
        // Spreading from 200 to 400 pixels doubles the pinch; the drawable shown after this step
        // is the reference.
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_MOVE, 400));
        final Drawable shown = view.getDrawable();
        // Fingers spread a thousand times further ask for the highest scale, 30 times the
        // 3000 pixels wide image, far past the size a scaled copy may have.
        view.dispatchTouchEvent(fingers(time, MotionEvent.ACTION_MOVE, 400_000));

        // The too-large step is skipped, so the very same drawable object stays.
        assertSame(shown, view.getDrawable());
    }

    /** Two fingers on a line, the given distance apart. */
    private static MotionEvent fingers(long time, int action, float distance) {
        // Pointer ids 0 and 1, both fingers; the first stays at the origin and the second sits at
        // x equal to distance on the same line.
        final MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        coords[1].x = distance;
        // Two pointers, no meta or button state, precision 1 on both axes, and zero device, edge
        // flags, source and flags.
        return MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
