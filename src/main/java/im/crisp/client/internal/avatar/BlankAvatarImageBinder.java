/*
 * Supplies an image target that leaves the view empty while waiting and then shows the loaded
 * drawable. A GalleryImageView gets the image through its own bitmap or drawable setters; any
 * other view gets setImageDrawable. Both constructors pass straight to ShimmerImageTarget, and the
 * second also hands it an optional shimmer layout.
 */
package im.crisp.client.internal.avatar;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.gallery.GalleryImageView;
import im.crisp.client.internal.image.ShimmerImageTarget;

/**
 * Avatar target that shows no placeholder.
 */
public final class BlankAvatarImageBinder extends ShimmerImageTarget
{
    public BlankAvatarImageBinder(@NonNull final AppCompatImageView imageView)
    {
        super(imageView);
    }

    public BlankAvatarImageBinder(@NonNull final AppCompatImageView imageView, @Nullable final ShimmerFrameLayout shimmerLayout)
    {
        super(imageView, shimmerLayout);
    }

    @Override
    protected void showPlaceholder(@NonNull final AppCompatImageView imageView)
    {
        // Passing null removes whatever drawable the view held, so no default avatar appears in
        // its place.
        imageView.setImageDrawable(null);
    }

    @Override
    protected void showImage(@NonNull final AppCompatImageView imageView, @NonNull final Drawable image)
    {
        // GalleryImageView takes bitmaps and drawables through its own setters
        if (imageView instanceof GalleryImageView)
        {
            // A BitmapDrawable is unwrapped so the gallery view receives the raw bitmap, and any
            // other drawable kind goes through setDrawable unchanged.
            if (image instanceof BitmapDrawable)
                ((GalleryImageView) imageView).setBitmap(((BitmapDrawable) image).getBitmap());
            else
                ((GalleryImageView) imageView).setDrawable(image);
        }
        else
            imageView.setImageDrawable(image);
    }
}
