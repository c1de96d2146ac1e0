package im.crisp.client.internal.debug;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import im.crisp.client.R;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.gallery.GalleryAdapter;
import im.crisp.client.internal.gallery.GalleryImageView;
import im.crisp.client.internal.util.DisableableViewPager;
import im.crisp.client.internal.util.ThemeResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Dialog for a pager view that shows images from {@link ChatCache#getAttachments()}.
 * <p>
 * The content view includes buttons for navigating through the images and for closing the dialog.
 */
public class GalleryDialogFragment extends DialogFragment implements GalleryImageView.GalleryListener {

    /**
     * The picture attachments.
     */
    private final List<FileMessage> attachments;

    /**
     * Top margin of the controls for each page.
     */
    private final List<Integer> topMargins;

    /**
     * Currently displayed page.
     */
    private int currentIndex;

    /**
     * Image view that is currently zoomed, or null if none.
     */
    private GalleryImageView zoomedImage;

    /**
     * Page view that shows full-screen media elements.
     */
    private DisableableViewPager pager;

    /**
     * Provides full-screen views for the pages.
     */
    private GalleryAdapter pagerAdapter;

    /**
     * Holds the buttons.
     */
    private ViewGroup controls;

    /**
     * Shows the previous page.
     */
    private Button previousButton;

    /**
     * Downloads the current image.
     */
    private Button downloadButton;

    /**
     * Closes the dialog.
     */
    private Button closeButton;

    /**
     * Shows the next page.
     */
    private Button nextButton;

    /**
     * Resets the zoomed image.
     */
    private Button zoomButton;

    /**
     * The public no-argument constructor is the one the fragment framework calls when it recreates
     * the dialog, so it always opens on the first attachment.
     */
    public GalleryDialogFragment() {
        this(null);
    }

    private GalleryDialogFragment(@Nullable FileMessage startAttachment) {
        attachments = ChatCache.getInstance().getAttachments();
        // One slot per attachment, all starting at zero, so onPageCentered can set any position
        // without growing the list.
        topMargins = new ArrayList<>(Collections.nCopies(attachments.size(), 0));
        // indexOf uses equals, so a message equal to one in the cache but not the same object
        // still selects its page; -1 means not found and falls back to the first page.
        int startIndex = startAttachment != null ? attachments.indexOf(startAttachment) : -1;
        if (startIndex == -1) {
            startIndex = 0;
        }
        currentIndex = startIndex;
    }

    /**
     * Creates a new dialog that opens to show the selected attachment.
     *
     * @param startAttachment a value from {@link ChatCache#getAttachments()} that will be shown
     *                        first; the first one is shown if it is not in the list
     * @return a new instance of the gallery dialog
     */
    public static GalleryDialogFragment newInstance(@NonNull FileMessage startAttachment) {
        return new GalleryDialogFragment(startAttachment);
    }

    private void setUpListeners() {
        // With a single page the pager cannot change page, so no listener is needed and the
        // controls stay visible.
        if (attachments.size() > 1) {
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position,
                                           float positionOffset, int positionOffsetPixels) {
                    // Do nothing
                }

                @Override
                public void onPageSelected(int position) {
                    // Update the index before the margin and buttons, since both read
                    // currentIndex.
                    currentIndex = position;
                    updateTopMargin();
                    updateNavigationButtons();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    switch (state) {
                        // Controls reappear only once a swipe has fully settled, so they never
                        // show over a page that is still moving.
                        case ViewPager.SCROLL_STATE_IDLE:
                            showControls();
                            break;

                        case ViewPager.SCROLL_STATE_DRAGGING:
                        case ViewPager.SCROLL_STATE_SETTLING:
                            hideControls();
                            break;

                        default:
                            // Do nothing
                            break;
                    }
                }
            });
        }

        // The buttons are hidden at the ends by updateNavigationButtons, so these never ask for an
        // index outside the list.
        previousButton.setOnClickListener(v -> pager.setCurrentItem(currentIndex - 1, true));
        nextButton.setOnClickListener(v -> pager.setCurrentItem(currentIndex + 1, true));
        closeButton.setOnClickListener(v -> ChatEventBus.getInstance().closeGallery());
        downloadButton.setOnClickListener(v -> downloadCurrent());
        zoomButton.setOnClickListener(v -> {
            // The zoom button is visible only while zoomedImage is set, so zoomedImage is not null
            // here.
            zoomedImage.centerImage();
            setZoomedImage(null);
        });
    }

    /**
     * Downloads the current media element into the public Downloads folder.
     */
    private void downloadCurrent() {
        // The download goes through the system DownloadManager, which shows a notification when
        // finished and lets the media scanner index the file.
        FileMessage attachment = attachments.get(currentIndex);
        Uri url = Uri.parse(attachment.getUrl().toString());
        String name = attachment.getFileName();
        DownloadManager service = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = new DownloadManager.Request(url).setTitle(name).setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED).setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, toLocalFileName(name));
        request.allowScanningByMediaScanner();
        service.enqueue(request);
    }

    /**
     * Turns a file name into a single path element inside the Downloads folder.
     */
    @NonNull
    private static String toLocalFileName(@Nullable String name) {
        // Slashes and backslashes would otherwise make the name a path; for example "a/b.png"
        // becomes "a_b.png". A null name yields an empty string.
        String result = name != null ? name.replace('/', '_').replace('\\', '_') : "";
        // "." and ".." would point at the folder itself or its parent, so they become "_" and
        // "__".
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }

    /**
     * Update the content of the current page and its neighbors.
     */
    private void updateAdapterPage() {
        if (pager != null && pagerAdapter != null) {
            // Refreshing pages replaces their image views, so any zoomed view is dropped first.
            setZoomedImage(null);
            pagerAdapter.refreshAdjacentPages(pager, currentIndex);
        }
    }

    private void showControls() {
        // Visibility is only set when it changes, to avoid redundant layout passes on every scroll
        // state change.
        if (controls.getVisibility() != View.VISIBLE) {
            controls.setVisibility(View.VISIBLE);
        }
    }

    private void hideControls() {
        if (controls.getVisibility() != View.GONE) {
            controls.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the button container according to the current page position.
     */
    private void updateTopMargin() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) controls.getLayoutParams();
        // Setting the layout params back requests the layout that moves the controls.
        layoutParams.topMargin = topMargins.get(currentIndex);
        controls.setLayoutParams(layoutParams);
    }

    private void updateNavigationButtons() {
        // The first-page check comes first, so with a single attachment both buttons end up
        // hidden.
        if (currentIndex == 0) {
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(attachments.size() > 1 ? View.VISIBLE : View.GONE);
        } else if (currentIndex == attachments.size() - 1) {
            nextButton.setVisibility(View.GONE);
            previousButton.setVisibility(attachments.size() > 1 ? View.VISIBLE : View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the zoomed image view and toggles the pager, the controls and the zoom button.
     *
     * @param image the zoomed image view or null if none
     */
    private void setZoomedImage(@Nullable GalleryImageView image) {
        zoomedImage = image;

        if (image != null) {
            // Disabling the pager stops swipes from changing page while an image is zoomed in.
            pager.setEnabled(false);
            hideControls();
            zoomButton.setVisibility(View.VISIBLE);
        } else {
            pager.setEnabled(true);
            showControls();
            zoomButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set in onCreate, before onCreateDialog builds the dialog with it.
        setStyle(DialogFragment.STYLE_NORMAL, ThemeResources.getDialogStyle(requireContext()));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_dialog_gallery, container, false);
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            // The two type values are distinct bit flags, so adding them gives the same mask as a
            // bitwise or.
            private final int insetsType = WindowInsetsCompat.Type.systemBars() + WindowInsetsCompat.Type.displayCutout();

            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v,
                                                          @NonNull WindowInsetsCompat insets) {
                Insets bars = insets.getInsets(insetsType);
                // Padding keeps the content clear of system bars and cutouts; pages are then
                // refreshed because their available size changed.
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                updateAdapterPage();
                return insets;
            }
        });

        Context context = requireContext();
        // The pager is created in code and added to a placeholder frame rather than inflated from
        // the layout.
        pager = new DisableableViewPager(context);
        pagerAdapter = new GalleryAdapter(context, attachments, this);
        pager.setAdapter(pagerAdapter);
        // Set after the adapter, otherwise the pager has no pages to select.
        pager.setCurrentItem(currentIndex);
        ((FrameLayout) view.findViewById(R.id.crisp_sdk_gallery_pager_placeholder))
                .addView(pager, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        controls = view.findViewById(R.id.crisp_sdk_gallery_controls);
        previousButton = view.findViewById(R.id.crisp_sdk_gallery_previous);
        downloadButton = view.findViewById(R.id.crisp_sdk_gallery_download);
        closeButton = view.findViewById(R.id.crisp_sdk_gallery_close);
        nextButton = view.findViewById(R.id.crisp_sdk_gallery_next);
        zoomButton = view.findViewById(R.id.crisp_sdk_gallery_zoom);
        // Buttons must reflect the starting index before any listener runs.
        updateNavigationButtons();
        setUpListeners();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Make the dialog window fill the whole screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Without this the dialog window wraps its content instead of filling the screen.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onPageCentered(int position, int topMargin) {
        // Margins are remembered for every page, so a page centered while off screen is ready when
        // it is selected.
        topMargins.set(position, topMargin);
        if (position == currentIndex) {
            updateTopMargin();
            showControls();
        }
    }

    @Override
    public void onZoomStarted(@NonNull GalleryImageView imageView) {
        setZoomedImage(imageView);
    }
}
