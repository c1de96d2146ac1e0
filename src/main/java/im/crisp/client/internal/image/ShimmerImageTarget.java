/*
 * Glide target that takes one image view through a loading cycle. startLoading puts a placeholder
 * on the view and, if a shimmer layout was given, starts its shimmer. A good load hands the
 * drawable to showImage, and success, failure and clearing all end by hiding the shimmer.
 * Subclasses decide how the placeholder and the image are drawn. The view and the layout are held
 * weakly, so each step first checks that they still exist and quietly skips its work once they are
 * gone.
 */
package im.crisp.client.internal.image;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.facebook.shimmer.ShimmerFrameLayout;

import im.crisp.client.internal.drawable.ImageUrls;

import java.lang.ref.WeakReference;

/**
 * Sets the loaded drawable onto the view.
 * Used to apply effects or logic when the image is ready.
 */
public abstract class ShimmerImageTarget extends CustomTarget<Drawable> {

    /**
     * Held weakly so that a pending image request does not keep the view alive after its screen
     * has gone away.
     */
    protected final WeakReference<AppCompatImageView> viewRef;
    /**
     * Wraps null when the one-argument constructor is used, and then every shimmer call returns at
     * once.
     */
    protected final WeakReference<ShimmerFrameLayout> layoutRef;

    public ShimmerImageTarget(@NonNull AppCompatImageView view) {
        this(view, null);
    }

    public ShimmerImageTarget(@NonNull AppCompatImageView view, @Nullable ShimmerFrameLayout layout) {
        this.viewRef = new WeakReference<>(view);
        this.layoutRef = new WeakReference<>(layout);
    }

    @Override
    public void onResourceReady(
            @NonNull Drawable resource,
            @Nullable Transition<? super Drawable> transition
    ) {
        AppCompatImageView view = viewRef.get();
        if (view != null) {
            // A drawable that ImageUrls.isValidDrawable rejects is not shown, so whatever
            // placeholder is already on the view stays there.
            if (ImageUrls.isValidDrawable(resource)) {
                showImage(view, resource);
            }
        }
        // Runs even when the view was collected or the drawable was rejected, so the shimmer stops
        // whenever a result arrives.
        hideShimmer();
    }

    public final void startLoading() {
        applyPlaceholder(true);
    }

    public final void stopLoading() {
        applyPlaceholder(false);
        hideShimmer();
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        stopLoading();
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        stopLoading();
    }

    private void applyPlaceholder(boolean isLoading) {
        AppCompatImageView view = viewRef.get();
        if (view == null) {
            return;
        }
        showPlaceholder(view);
        if (isLoading) {
            showShimmer();
        }
    }

    protected void showShimmer() {
        ShimmerFrameLayout layout = layoutRef.get();
        if (layout == null) {
            return;
        }
        layout.showShimmer(true);
    }

    protected void hideShimmer() {
        ShimmerFrameLayout layout = layoutRef.get();
        if (layout == null) {
            return;
        }
        layout.hideShimmer();
    }

    /**
     * Applies a visual placeholder on the view.
     *
     * @param view The target image view.
     */
    protected abstract void showPlaceholder(@NonNull AppCompatImageView view);

    /**
     * Applies a visual image on the view.
     *
     * @param view     The target image view.
     * @param drawable Image drawable to apply.
     */
    protected abstract void showImage(@NonNull AppCompatImageView view, @NonNull Drawable drawable);
}
