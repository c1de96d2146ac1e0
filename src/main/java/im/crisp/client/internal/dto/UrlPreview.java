/*
 * Gson-mapped preview of a link found in a message. It exposes the title, URL and optional image,
 * checks whether the link's host is on a fixed list of video sites that can be embedded, and opens
 * the link through LinkOpener. toPreviews maps each element through toPreview into the public
 * Preview type, whose embedded part comes from the nested excerpt, image and embed.
 */
package im.crisp.client.internal.dto;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Preview;
import im.crisp.client.internal.drawable.LinkOpener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Preview of a URL found in a message.
 */
public final class UrlPreview
{
    /**
     * Hosts are compared as whole strings, so only these exact names count; a subdomain such as
     * m.youtube.com is not embeddable.
     */
    private static final List<String> EMBEDDABLE_HOSTS = Arrays.asList(
            "youtube.com",
            "www.youtube.com",
            "dailymotion.com",
            "www.dailymotion.com"
    );

    @SerializedName("url")
    @NonNull
    private URL url;

    @SerializedName("website")
    @NonNull
    private String website;

    @SerializedName("title")
    @NonNull
    private String title;

    @SerializedName("preview")
    @NonNull
    private PreviewContent preview;

    /**
     * Creates a {@link Preview} object from this url preview.
     */
    @NonNull
    private Preview toPreview()
    {
        return new Preview(this.url.toExternalForm(), this.website, this.title, this.preview.toEmbeddedPreview());
    }

    /**
     * Helper method to map a list of URL previews into a list of previews.
     * @see UrlPreview#toPreview()
     */
    @Nullable
    public static List<Preview> toPreviews(@Nullable List<UrlPreview> urlPreviews)
    {
        // A null input stays null instead of becoming an empty list, so callers can tell a missing
        // field from an empty one.
        if (urlPreviews == null)
            return null;
        List<Preview> previews = new ArrayList<>(urlPreviews.size());
        for (UrlPreview urlPreview : urlPreviews)
            previews.add(urlPreview.toPreview());
        return previews;
    }

    @NonNull
    public String getTitle()
    {
        return title;
    }

    @NonNull
    public URL getUrl()
    {
        return url;
    }

    public boolean isEmbeddable()
    {
        return EMBEDDABLE_HOSTS.contains(this.url.getHost().toLowerCase(Locale.ROOT));
    }

    public boolean hasImage()
    {
        return this.preview.image != null;
    }

    @Nullable
    public URL getImage()
    {
        // The hasImage check is redundant with the field itself, so a missing image yields null
        // either way.
        return hasImage() ? this.preview.image : null;
    }

    public void openLink(@NonNull Context context)
    {
        LinkOpener.open(context, this.url.toExternalForm());
    }

    private static final class PreviewContent
    {
        @SerializedName("excerpt")
        @Nullable
        private String excerpt;

        @SerializedName("image")
        @Nullable
        private URL image;

        @SerializedName("embed")
        @Nullable
        private URL embed;

        @NonNull
        private Preview.EmbeddedPreview toEmbeddedPreview()
        {
            // Each URL is passed on as its external-form string, and a null field stays null.
            return new Preview.EmbeddedPreview.Builder()
                    .setExcerpt(this.excerpt)
                    .setImage(this.image != null ? this.image.toExternalForm() : null)
                    .setEmbed(this.embed != null ? this.embed.toExternalForm() : null)
                    .build();
        }
    }
}
