/*
 * Resolves display bounds for Markwon images, scaling unsized images narrower than the canvas up
 * to its width and handing every other case to the default resolver.
 */
package im.crisp.client.internal.markdown;

import android.graphics.Rect;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.image.ImageSize;
import io.noties.markwon.image.ImageSizeResolverDef;

/**
 * Stretches images without an explicit size to the canvas width, keeping their aspect ratio.
 */
public final class ScaledImageSizeResolver extends ImageSizeResolverDef {

    @NonNull
    @Override
    protected Rect resolveImageSize(@Nullable ImageSize imageSize, @NonNull Rect imageBounds, int canvasWidth, float textSize) {
        final int width = imageBounds.width();

        // Example: a 200x100 image on an 800px canvas scales by 4 to Rect(0, 0, 800, 400); images
        // at least as wide as the canvas, or with an explicit size, take the default path.
        if (imageSize == null && width < canvasWidth) {
            float scaledHeight = imageBounds.height();
            scaledHeight *= ((float) canvasWidth / width);
            int height = (int) Math.floor(scaledHeight);
            return new Rect(0, 0, canvasWidth, height);
        }

        return super.resolveImageSize(imageSize, imageBounds, canvasWidth, textSize);
    }
}
