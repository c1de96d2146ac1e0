package im.crisp.client.internal.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.internal.form.FileMessage;

import java.lang.ref.WeakReference;
import java.util.List;

public final class GalleryAdapter extends PagerAdapter {
    /**
     * Pages are found again by tag; the tag is this prefix followed by the page index.
     */
    public static final String PAGE_TAG_PREFIX = "gallery_page_";
    private final Context context;
    private final List<FileMessage> items;
    private final WeakReference<GalleryImageView.GalleryListener> listener;

    /**
     * Constructs a new GalleryAdapter instance.
     *
     * @param pContext      The context of the adapter.
     * @param pFileMessages The list of FileMessage objects to display in the gallery.
     * @param pListener     The listener to interrogate about gallery views actions.
     */
    public GalleryAdapter(@NonNull Context pContext, @NonNull List<FileMessage> pFileMessages, @NonNull GalleryImageView.GalleryListener pListener) {
        context = pContext;
        items = pFileMessages;
        listener = new WeakReference<>(pListener);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup pContainer, int pPosition) {
        GalleryImageView view = new GalleryImageView(context);
        view.setPosition(pPosition);
        view.setTag(PAGE_TAG_PREFIX + pPosition);
        // Each page gets the listener strongly at creation; it is null if the adapter's weak
        // reference has already been cleared.
        view.setListener(listener.get());
        // Assumes every item has a non-null URL.
        String imageUrl = items.get(pPosition).getUrl().toExternalForm();
        view.setImageURL(imageUrl);
        pContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup pContainer, int pPosition, @NonNull Object pObject) {
        pContainer.removeView((View) pObject);
    }

    @Override
    public boolean isViewFromObject(@NonNull View pView, @NonNull Object pObject) {
        // Pages are the views themselves, so identity matches the object returned by
        // instantiateItem.
        return pView == pObject;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Resets the image at the given position and its neighbouring images.
     *
     * @param pPager    The ViewPager to refresh.
     * @param pPosition The position of the image to refresh.
     */
    public void refreshAdjacentPages(@NonNull ViewPager pPager, int pPosition) {
        // Position and its neighbours are reset because ViewPager keeps adjacent pages alive;
        // missing pages, including index -1 or past the end, are simply skipped.
        GalleryImageView view = pPager.findViewWithTag(PAGE_TAG_PREFIX + pPosition);
        if (view != null) {
            view.reset();
        }
        view = pPager.findViewWithTag(PAGE_TAG_PREFIX + (pPosition - 1));
        if (view != null) {
            view.reset();
        }
        view = pPager.findViewWithTag(PAGE_TAG_PREFIX + (pPosition + 1));
        if (view != null) {
            view.reset();
        }
    }
}
