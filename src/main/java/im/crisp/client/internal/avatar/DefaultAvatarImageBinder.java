/*
 * Image target that fills the view with the packaged default operator avatar as its placeholder
 * and swaps in the loaded drawable as is. Unlike the blank binder, it treats every view type the
 * same way.
 */
package im.crisp.client.internal.avatar;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;

import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.R;
import im.crisp.client.internal.image.ShimmerImageTarget;

/**
 * Avatar target that shows the default operator avatar as placeholder.
 */
public final class DefaultAvatarImageBinder extends ShimmerImageTarget
{
    public DefaultAvatarImageBinder(@NonNull final AppCompatImageView imageView)
    {
        super(imageView);
    }

    public DefaultAvatarImageBinder(@NonNull final AppCompatImageView imageView, @Nullable final ShimmerFrameLayout shimmerLayout)
    {
        super(imageView, shimmerLayout);
    }

    @Override
    protected void showPlaceholder(@NonNull final AppCompatImageView imageView)
    {
        // The avatar is looked up again from the view's own resources on each placeholder call,
        // with a null theme, so it follows that view's configuration.
        imageView.setImageDrawable(ResourcesCompat.getDrawable(imageView.getResources(), R.drawable.crisp_sdk_header_operator_avatar, null));
    }

    @Override
    protected void showImage(@NonNull final AppCompatImageView imageView, @NonNull final Drawable image)
    {
        imageView.setImageDrawable(image);
    }
}
