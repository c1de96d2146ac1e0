/*
 * Has the operator post three images and a PDF into an open chat, taps the second image, and
 * checks the gallery dialog that opens: that it pages through the images only, starts on the
 * tapped one, moves to the next, downloads the image on screen through DownloadManager, and
 * closes. Files are posted by sendFile through the StandIn operator endpoint, and images and image
 * walk the message views to count and find image bubbles.
 */
package im.crisp.client.internal.debug;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import im.crisp.client.R;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * The image gallery opened from an image of the conversation, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends ChatTest {

    /**
     * Posts a file message as the operator, pointing at name under the server's avatars path, and
     * returns that URL so a download can be matched to it.
     */
    private String sendFile(String sessionId, String name, String type) {
        final String url = StandIn.server().httpUrl() + "avatars/" + name;
        StandIn.operator("POST", "operator/sessions/" + sessionId + "/message",
                "{\"type\":\"file\",\"content\":{\"name\":\"" + name + "\",\"type\":\"" + type + "\",\"url\":\"" + url + "\"}}");
        return url;
    }

    @Test
    public void galleryOpensOnTheTappedImageAndMovesToTheNext() {
        final String sessionId = openChat();
        sendFile(sessionId, "front.gif", "image/gif");
        sendFile(sessionId, "manual.pdf", "application/pdf");
        sendFile(sessionId, "side.gif", "image/gif");
        final String back = sendFile(sessionId, "back.gif", "image/gif");
        final RecyclerView messages = chat.get().findViewById(R.id.crisp_sdk_fragment_messages);
        // The PDF row holds no image view, so three of the four files count.
        StandIn.await("the three images", () -> images(messages) == 3);

        // Index 1 is the second image, side.gif, counting only visible image views.
        image(messages, 1).performClick();

        StandIn.await("the gallery", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.crisp_sdk_gallery_next) != null);
        final Dialog gallery = ShadowDialog.getLatestDialog();
        final ViewPager pager = (ViewPager) ((ViewGroup) gallery.findViewById(R.id.crisp_sdk_gallery_pager_placeholder)).getChildAt(0);
        // The gallery pages through the images only, not the PDF between them.
        assertEquals(3, pager.getAdapter().getCount());
        // The gallery opens on the tapped image, whose index among the three images is 1.
        assertEquals(1, pager.getCurrentItem());

        gallery.findViewById(R.id.crisp_sdk_gallery_next).performClick();
        // Next moves to index 2, back.gif, the last of the three.
        StandIn.await("the next image", () -> pager.getCurrentItem() == 2);
        // The controls hide while the page slides in; the buttons they will show are those of the last page.
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.crisp_sdk_gallery_previous).getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.crisp_sdk_gallery_next).getVisibility());

        gallery.findViewById(R.id.crisp_sdk_gallery_download).performClick();
        final DownloadManager downloads = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // The single download request is for back.gif, the image on screen.
        assertEquals(back, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        gallery.findViewById(R.id.crisp_sdk_gallery_close).performClick();
        // Closing dismisses the dialog.
        StandIn.await("the gallery to close", () -> !gallery.isShowing());
    }

    /**
     * Counts visible views with the image message id in the whole tree under view, descending
     * through every ViewGroup; a tree with none gives 0.
     */
    private static int images(View view) {
        int count = view.getId() == R.id.crisp_sdk_image_message && view.isShown() ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += images(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    /** The tappable bubble of the nth image of the conversation. */
    private static View image(RecyclerView messages, int nth) {
        // found is compared with nth and then incremented, only for visible image views, so nth is
        // zero-based over images: with front, PDF, side, back, nth 1 returns side.
        int found = 0;
        for (int i = 0; i < messages.getChildCount(); i++) {
            final View image = messages.getChildAt(i).findViewById(R.id.crisp_sdk_image_message);
            if (image != null && image.isShown() && found++ == nth) {
                // Returns the image's parent, the bubble that takes the tap.
                return (View) image.getParent();
            }
        }
        // Reached when fewer than nth plus one visible image rows are laid out.
        throw new AssertionError("no image row");
    }
}
