/*
 * Turns a video shortcode's provider, title and id into a commonmark Link node. The constructor
 * maps the provider name to the Provider enum, which gives null for unknown names. The URL getters
 * append the id to provider-specific prefixes. toNode picks between a thumbnail embed and a plain
 * text link, depending on whether a thumbnail URL exists. The pattern's three provider names are
 * the same strings as the enum's values.
 */
package im.crisp.client.internal.video;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.markdown.VideoEmbed;

import java.util.regex.Pattern;

import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Text;

public final class VideoLink {
    /**
     * Matches ${provider}[title](id) at the start of the input; group 1 provider, group 2 title
     * (may be empty, and ends at the first "](" followed by a valid id), group 3 id limited to
     * letters, digits, hyphen and underscore.
     */
    public static final Pattern VIDEO_LINK_PATTERN = Pattern.compile("^\\$\\{(dailymotion|vimeo|youtube)\\}\\[(.*?)\\]\\(([a-zA-Z0-9\\-_]+)\\)");

    /**
     * Each constant takes its value from one of the outer class's name constants, so the enum and
     * the pattern use the same spellings.
     */
    private enum Provider {
        DAILYMOTION(DAILYMOTION_NAME),
        VIMEO(VIMEO_NAME),
        YOUTUBE(YOUTUBE_NAME);

        @NonNull
        private final String value;

        Provider(@NonNull String value) {
            this.value = value;
        }

        /**
         * Case-sensitive linear match, so "YouTube" returns null.
         */
        @Nullable
        private static Provider fromValue(@NonNull String value) {
            for (Provider provider : Provider.values()) {
                if (provider.getValue().equals(value)) {
                    return provider;
                }
            }

            return null;
        }

        @NonNull
        private String getValue() {
            return value;
        }
    }

    private static final String DAILYMOTION_NAME = "dailymotion";
    private static final String DAILYMOTION_THUMBNAIL_URL = "https://www.dailymotion.com/thumbnail/video/";
    private static final String DAILYMOTION_VIDEO_URL = "https://www.dailymotion.com/video/";

    private static final String VIMEO_NAME = "vimeo";
    private static final String VIMEO_URL = "https://vimeo.com/";

    private static final String YOUTUBE_NAME = "youtube";
    private static final String YOUTUBE_THUMBNAIL_URL = "https://img.youtube.com/vi/";
    private static final String YOUTUBE_THUMBNAIL_SUFFIX = "/hqdefault.jpg";
    private static final String YOUTUBE_VIDEO_URL = "https://www.youtube.com/watch?v=";

    @Nullable
    private final Provider provider;

    @NonNull
    private final String title;

    @NonNull
    private final String videoId;

    public VideoLink(@NonNull String provider, @NonNull String title, @NonNull String videoId) {
        this.provider = VideoLink.Provider.fromValue(provider);
        this.title = title;
        this.videoId = videoId;
    }

    /**
     * Turns an empty title, as the pattern allows, into null so toNode can fall back to the video
     * URL.
     */
    @Nullable
    private String getTitle() {
        return !title.isEmpty() ? title : null;
    }

    @Nullable
    private String getThumbnailUrl() {
        if (provider == null) {
            return null;
        }

        switch (provider) {
            case DAILYMOTION:
                return DAILYMOTION_THUMBNAIL_URL + videoId;

            case YOUTUBE:
                return YOUTUBE_THUMBNAIL_URL + videoId + YOUTUBE_THUMBNAIL_SUFFIX;

            case VIMEO:
            default:
                return null;
        }
    }

    @Nullable
    private String getVideoUrl() {
        if (provider == null) {
            return null;
        }

        switch (provider) {
            case DAILYMOTION:
                return DAILYMOTION_VIDEO_URL + videoId;

            case VIMEO:
                return VIMEO_URL + videoId;

            case YOUTUBE:
                return YOUTUBE_VIDEO_URL + videoId;

            default:
                return null;
        }
    }

    @NonNull
    public static Node toNode(@NonNull VideoLink video) {
        String thumbnailUrl = video.getThumbnailUrl();
        String videoUrl = video.getVideoUrl();
        String title = video.getTitle();
        // With an unknown provider both URLs are null, so videoTitle is null too when no title was
        // given.
        String videoTitle = title != null ? title : videoUrl;

        Node node;
        // With a thumbnail, the link gets no title and holds a VideoEmbed showing videoTitle.
        // Without one, videoTitle becomes both the link title and its visible text.
        if (thumbnailUrl != null) {
            node = new Link(videoUrl, null);
            VideoEmbed videoEmbed = new VideoEmbed(thumbnailUrl, videoTitle, true);
            node.appendChild(videoEmbed);
        }
        else {
            node = new Link(videoUrl, videoTitle);
            node.appendChild(new Text(videoTitle));
        }

        return node;
    }
}
