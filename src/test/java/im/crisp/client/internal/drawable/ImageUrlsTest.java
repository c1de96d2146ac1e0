/*
 * Checks that ImageUrls.originalUrl wraps an image address in the image service's
 * /process/original/ path, with the whole address carried in a single url query parameter.
 */
package im.crisp.client.internal.drawable;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The image service addresses built for images.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageUrlsTest {

    @Test
    public void originalUrlKeepsTheImageAddressWithItsOwnQuery() {
        final String image = "https://files.example/photo.png?w=640&h=480#top";

        final Uri original = Uri.parse(ImageUrls.originalUrl(image));

        assertEquals("/process/original/", original.getPath());
        assertEquals(image, original.getQueryParameter("url"));
        // One parameter only: the image's own w, h and fragment stay encoded inside url instead of
        // becoming parameters of the outer address.
        assertEquals(1, original.getQueryParameterNames().size());
    }
}
