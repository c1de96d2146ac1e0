/*
 * Draws a Markwon async-loaded image clipped to rounded corners, layering a centered play button
 * over it when the image stands for a video. Loading, sizing and result handling come from
 * AsyncDrawable; only drawing is changed here.
 */
package im.crisp.client.internal.markdown;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableLoader;
import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolver;

final class RoundedAsyncDrawable extends AsyncDrawable {

    private final int radius;
    private final boolean isVideo;
    private final BitmapDrawable playButton;

    public RoundedAsyncDrawable(
            @NonNull String destination,
            @NonNull AsyncDrawableLoader loader,
            @NonNull ImageSizeResolver imageSizeResolver,
            @Nullable ImageSize imageSize,
            int radius,
            @Nullable Boolean isVideo,
            @NonNull BitmapDrawable playButton
    ) {
        super(destination, loader, imageSizeResolver, imageSize);
        this.radius = radius;
        // A null flag, as when the prop was never set, counts as not a video.
        this.isVideo = isVideo != null && isVideo;
        this.playButton = playButton;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Draws nothing until the loader has delivered a result.
        if (!hasResult()) {
            return;
        }

        final Rect rect = getBounds();
        final Path path = new Path();
        final RectF rectF = new RectF(rect.left, rect.top, rect.width(), rect.height());
        // Using the same radius on both axes gives circular corners; every later draw on this
        // canvas is clipped to this path.
        path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);

        final Drawable result = getResult();
        if (isVideo) {
            // The play button gets the full image bounds, and CENTER gravity keeps the bitmap at
            // its own size in the middle instead of stretching it.
            playButton.setGravity(Gravity.CENTER);
            playButton.setBounds(getBounds());

            // The LayerDrawable draws the loaded result first, then the play button on top.
            LayerDrawable layers = new LayerDrawable(new Drawable[]{result, playButton});
            result.setCallback(getCallback());
            layers.draw(canvas);
        } else {
            result.draw(canvas);
        }
    }
}
