package im.crisp.client.internal.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import im.crisp.client.internal.avatar.BlankAvatarImageBinder;
import im.crisp.client.internal.drawable.ResourceUtils;

import java.lang.ref.WeakReference;

/**
 * A custom view for displaying an image in the gallery.
 * <p>
 * This view extends {@link AppCompatImageView} and provides additional
 * functionality for displaying images with zoom and pan gestures.
 */
public final class GalleryImageView extends AppCompatImageView {
    /**
     * Upper limit for a scaled copy made while zooming; a larger copy is not made, and the zoom
     * step is skipped.
     */
    private static final long MAX_BITMAP_BYTES = 64_000_000;
    private static final int MODE_WIDTH = 0;
    private static final int MODE_HEIGHT = 1;
    /**
     * Static and computed once from the first context's density; all instances reserve the same
     * 98dp at the bottom of the view.
     */
    private static int bottomOffset;
    private RequestManager glide;
    private BlankAvatarImageBinder target;
    private boolean loaded;
    private int position;
    private WeakReference<GalleryListener> listener;
    private String imageUrl;
    private Bitmap bitmap;
    private int bitmapWidth;
    private int bitmapHeight;
    private int contentHeight;
    private int viewWidth;
    private int viewHeight;
    private float scale;
    private float minScale;
    private float maxScale;
    private float translateX;
    private float translateY;
    private float fitScale;
    private int fitMode;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private boolean zoomEnabled;

    /**
     * Constructs a new GalleryImageView instance with the given context.
     *
     * @param pContext The context of the view.
     */
    public GalleryImageView(Context pContext) {
        super(pContext);
        init(pContext);
    }

    /**
     * Constructs a new GalleryImageView instance with the given context and attribute set.
     *
     * @param pContext The context of the view.
     * @param pAttrs   The attribute set for the view.
     */
    public GalleryImageView(Context pContext, AttributeSet pAttrs) {
        super(pContext, pAttrs);
        init(pContext);
    }

    /**
     * Constructs a new GalleryImageView instance with the given context, attribute set, and default style.
     *
     * @param pContext      The context of the view.
     * @param pAttrs        The attribute set for the view.
     * @param pDefStyleAttr The default style attribute.
     */
    public GalleryImageView(Context pContext, AttributeSet pAttrs, int pDefStyleAttr) {
        super(pContext, pAttrs, pDefStyleAttr);
        init(pContext);
    }

    /**
     * Initializes the GalleryImageView instance with the given context.
     *
     * @param pContext The context of the view.
     */
    private void init(Context pContext) {
        // Caches the bottom reserve once; a density change is not picked up after the first view.
        if (bottomOffset == 0) {
            bottomOffset = ResourceUtils.dpToPx(pContext, 98);
        }
        glide = Glide.with(pContext);
        target = new BlankAvatarImageBinder(this);
        setScaleType(ScaleType.MATRIX);
        initGestures(pContext);
    }

    /**
     * Calculates the zooming parameters of the image according to its loaded bitmap and measured bounds.
     * <p>View's measured bounds should be ready before using this method.</p>
     */
    private void computeScale() {
        // Initial scale
        viewWidth = this.getMeasuredWidth();
        viewHeight = this.getMeasuredHeight();
        // Vertical space for the image once the bottom reserve is removed; fitScale and centring
        // use this height.
        contentHeight = viewHeight - bottomOffset;
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // Fit scale keeps the whole bitmap inside width by contentHeight. E.g. 2000x1000 into
        // 1000x800 content gives min(0.5, 0.8) = 0.5.
        fitScale = Math.min(((float) viewWidth) / bitmapWidth, ((float) contentHeight) / bitmapHeight);
        // Zoom limits are set only for images larger than the fit area; for smaller ones minScale
        // and maxScale keep earlier values and no touch listener is attached.
        boolean shouldZoom = fitScale < 1.0f;
        if (shouldZoom) {
            // Box of fit image
            float widthFitScale = ((float) viewWidth) / bitmapWidth;
            // Unlike the fitScale field, viewFitScale uses the full viewHeight, not contentHeight;
            // it only sets fitMode and minScale.
            float heightFitScale = ((float) viewHeight) / bitmapHeight;
            float viewFitScale = Math.min(widthFitScale, heightFitScale);
            fitMode = (viewFitScale == widthFitScale) ? MODE_WIDTH : MODE_HEIGHT;
            // Min and max zoom scales
            minScale = viewFitScale;
            // Max scale is the ratio of bitmap size to view size, taking whichever axis is larger.
            maxScale = Math.max(((float) bitmapWidth) / viewWidth, ((float) bitmapHeight) / viewHeight);
        }
    }

    /**
     * Method called on the first time zoom was performed in the gallery page.
     */
    private void enableZoom() {
        zoomEnabled = true;
        updateTouchListener();
        // Only the first pinch after centring calls this, since onScale checks zoomEnabled; the
        // listener is a weak reference and may be cleared.
        GalleryListener listener = this.listener.get();
        if (listener != null) {
            listener.onZoomStarted(this);
        }
    }

    /**
     * Zooms on the given coordinates.
     *
     * @param pTargetScale  The target scale for zooming.
     * @param pFocusX       The x-coordinate to zoom at.
     * @param pFocusY       The y-coordinate to zoom at.
     */
    private void zoomAt(float pTargetScale, float pFocusX, float pFocusY) {
        Matrix scaledMatrix = new Matrix();
        scaledMatrix.setScale(pTargetScale, pTargetScale);
        // A scaled copy of the original bitmap is built at every zoom step, so cost grows with the
        // target scale, not the current one. Its size is checked before it is allocated.
        if ((long) Math.round(bitmapWidth * pTargetScale) * Math.round(bitmapHeight * pTargetScale)
                * (bitmap.getByteCount() / bitmapHeight / bitmapWidth) >= MAX_BITMAP_BYTES) {
            // Scaled bitmap would be too large to display
            return;
        }
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, scaledMatrix, false);
        setImageBitmap(scaledBitmap);
        // Center on given point
        int focusX = (int) (pFocusX - translateX);
        int focusY = (int) (pFocusY - translateY);
        // Rescales the focus by the ratio of new to old scale, then shifts so that point stays
        // under the fingers.
        float transformedFocusX = (int) (focusX / scale * pTargetScale);
        float transformedFocusY = (int) (focusY / scale * pTargetScale);
        float deltaX = transformedFocusX - focusX;
        float deltaY = transformedFocusY - focusY;
        float translateX = this.translateX - deltaX;
        float translateY = this.translateY - deltaY;
        // Rebound to prevent unwanted areas
        int scaledWidth = (int) (bitmapWidth * pTargetScale);
        int scaledHeight = (int) (bitmapHeight * pTargetScale);
        // Prevent gaps when zoom lower than fit screen scale
        switch (fitMode) {
            case MODE_WIDTH:
                // Landscape
                if (translateX < viewWidth - scaledWidth) {
                    translateX = viewWidth - scaledWidth;
                } else if (translateX > 0) {
                    translateX = 0;
                }
                break;
            case MODE_HEIGHT:
                // Portrait
                if (translateY < viewHeight - scaledHeight) {
                    translateY = viewHeight - scaledHeight;
                } else if (translateY > 0) {
                    translateY = 0;
                }
                break;
        }
        // The matrix only translates; scaling is already baked into the bitmap set above.
        Matrix finalMatrix = new Matrix();
        finalMatrix.setTranslate(translateX, translateY);
        setImageMatrix(finalMatrix);
        // Apply scale and center
        scale = pTargetScale;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    /**
     * Moves the image by the given delta coordinates.
     *
     * @param pDeltaX The x-coordinate delta to pan by.
     * @param pDeltaY The y-coordinate delta to pan by.
     */
    private void panBy(float pDeltaX, float pDeltaY) {
        float translateX = this.translateX - pDeltaX;
        float translateY = this.translateY - pDeltaY;
        // Rebound to prevent unwanted areas
        int scaledWidth = (int) (bitmapWidth * scale);
        int scaledHeight = (int) (bitmapHeight * scale);
        // Prevent unwanted areas
        if (scaledWidth >= viewWidth) {
            if (translateX >= 0) {
                translateX = 0;
            } else if (translateX < viewWidth - scaledWidth) {
                translateX = viewWidth - scaledWidth;
            }
        } else {
            if (translateX <= 0) {
                translateX = 0;
            } else if (translateX > viewWidth - scaledWidth) {
                translateX = viewWidth - scaledWidth;
            }
        }
        // Same clamping vertically, using the full viewHeight rather than contentHeight.
        if (scaledHeight >= viewHeight) {
            if (translateY >= 0) {
                translateY = 0;
            } else if (translateY < viewHeight - scaledHeight) {
                translateY = viewHeight - scaledHeight;
            }
        } else {
            if (translateY <= 0) {
                translateY = 0;
            } else if (translateY > viewHeight - scaledHeight) {
                translateY = viewHeight - scaledHeight;
            }
        }
        Matrix finalMatrix = new Matrix();
        finalMatrix.setTranslate(translateX, translateY);
        setImageMatrix(finalMatrix);
        this.translateX = translateX;
        this.translateY = translateY;
    }

    /**
     * Notifies the current centered page of this image.
     * <p>View's measured bounds should be ready before using this method.</p>
     */
    private void notifyPosition() {
        GalleryListener listener = this.listener.get();
        if (listener != null) {
            // Offset is the bottom edge of the centred image within content: with a 500px-tall
            // scaled image in 800px content, 500 + 150 = 650.
            float transformedContentHeight = bitmapHeight * fitScale;
            int offset = (int) (transformedContentHeight + (contentHeight - transformedContentHeight) / 2f);
            listener.onPageCentered(this.position, offset);
        }
    }

    /**
     * Initializes the gesture detectors.
     *
     * @param pContext The context of the view.
     */
    private void initGestures(Context pContext) {
        scaleDetector = new ScaleGestureDetector(pContext, new ScaleListener());
        gestureDetector = new GestureDetector(pContext, new ScrollListener());
    }

    /**
     * Update the touch listener according to whether zooming is allowed or not.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updateTouchListener() {
        // Pinch handling is attached only when the image exceeds the fit area; panning is added to
        // it only after zoom is enabled.
        if (fitScale < 1.0f) {
            setOnTouchListener((pView, pEvent) -> {
                boolean handled = scaleDetector.onTouchEvent(pEvent);
                if (zoomEnabled) {
                    handled |= gestureDetector.onTouchEvent(pEvent);
                }
                return handled;
            });
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * Positions this image view to the current page in the gallery.
     *
     * @param pPosition The position of the page.
     */
    void setPosition(int pPosition) {
        position = pPosition;
    }

    /**
     * Sets the listener to interrogate about gallery positions.
     *
     * @param pListener The gallery listener.
     */
    void setListener(@Nullable GalleryListener pListener) {
        // Held weakly so the view does not keep the listener alive; a null argument gives a
        // reference that always returns null.
        listener = new WeakReference<>(pListener);
    }

    /**
     * Sets the URL of the image.
     *
     * @param pImageUrl The URL of the image.
     */
    void setImageURL(@NonNull String pImageUrl) {
        imageUrl = pImageUrl;
        reset();
    }

    /**
     * Resets the image view to its initial state.
     */
    public void reset() {
        // Cancels any pending load into the shared target before starting the shimmer; onMeasure
        // then reloads because loaded is false.
        glide.clear(target);
        target.startLoading();
        loaded = false;
        requestLayout();
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        super.onMeasure(pWidthMeasureSpec, pHeightMeasureSpec);
        // Loading starts from measurement so view bounds are known when the bitmap arrives and
        // computeScale runs.
        if (imageUrl != null && !loaded) {
            glide.load(this.imageUrl).into(target);
        }
    }

    /**
     * Sets the bitmap of the image.
     *
     * @param pBitmap The bitmap of the image.
     */
    public void setBitmap(@NonNull Bitmap pBitmap) {
        // Order matters: computeScale needs the bitmap and measured size, centerImage needs
        // fitScale, and notifyPosition needs contentHeight.
        bitmap = pBitmap;
        loaded = true;
        computeScale();
        centerImage();
        notifyPosition();
    }

    /**
     * Sets the drawable of the image.
     *
     * @param pDrawable The drawable of the image.
     */
    public void setDrawable(@NonNull Drawable pDrawable) {
        // Drawables bypass scaling and gestures; only the loaded flag is set, so no reload happens
        // on the next measure.
        setImageDrawable(pDrawable);
        loaded = true;
    }

    /**
     * Centers the image.
     */
    public void centerImage() {
        zoomEnabled = false;
        updateTouchListener();
        scale = fitScale;
        Matrix scaledMatrix = new Matrix();
        scaledMatrix.setScale(scale, scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, scaledMatrix, false);
        setImageBitmap(scaledBitmap);
        // Centres horizontally in the full width and vertically within contentHeight, leaving the
        // bottom reserve clear.
        translateX = (viewWidth - bitmapWidth * scale) / 2;
        translateY = (contentHeight - bitmapHeight * scale) / 2;
        Matrix translateMatrix = new Matrix();
        translateMatrix.setTranslate(translateX, translateY);
        setImageMatrix(translateMatrix);
        loaded = true;
    }

    /**
     * The listener interface for receiving GalleryImageView events.
     */
    public interface GalleryListener {
        /**
         * Called when the image starts being zoomed, on the first pinch after it was centered.
         *
         * @param pView The GalleryImageView that is zoomed.
         */
        void onZoomStarted(@NonNull GalleryImageView pView);

        /**
         * Called when a page has been centered.
         *
         * @param pPosition The new position.
         * @param pOffset   The new vertical alignment offset.
         */
        void onPageCentered(int pPosition, int pOffset);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector pDetector) {
            if (!zoomEnabled) {
                enableZoom();
            }
            float targetScale = scale * pDetector.getScaleFactor();
            // Target scale is clamped between the fit scale and the pixel-for-pixel limit.
            targetScale = Math.max(minScale, Math.min(targetScale, maxScale));
            zoomAt(targetScale, pDetector.getFocusX(), pDetector.getFocusY());
            return true;
        }
    }

    private class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent pEvent1, MotionEvent pEvent2, float pDistanceX, float pDistanceY) {
            // Distances are previous minus current position, so panBy subtracts them to follow the
            // finger.
            panBy(pDistanceX, pDistanceY);
            return true;
        }
    }
}
