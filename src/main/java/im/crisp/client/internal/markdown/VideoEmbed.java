package im.crisp.client.internal.markdown;

import org.commonmark.node.Image;

/**
 * Image node for an embedded video thumbnail. It renders like an image, and the video flag makes
 * the span factory draw a play button over it.
 */
public final class VideoEmbed extends Image {

    /**
     * Fixed at construction. The image visitor reads it to set the video render prop.
     */
    private final boolean isVideo;

    public VideoEmbed(String destination, String title, boolean isVideo) {
        super(destination, title);
        this.isVideo = isVideo;
    }

    public boolean isVideo() {
        return isVideo;
    }
}
