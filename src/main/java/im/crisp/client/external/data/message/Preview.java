/*
 * Holds a link preview attached to a message, its URL, website and title plus an embedded part,
 * with Gson field names given by SerializedName. Preview fields are set once in the constructor
 * and only read afterwards. EmbeddedPreview can only be created through its Builder, whose three
 * optional values are copied into the built object.
 */
package im.crisp.client.external.data.message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Representation for message preview dto.
 */
public final class Preview {

    /**
     * Preview url
     */
    @SerializedName("url")
    @NonNull
    private final String url;

    /**
     * Related website name
     */
    @SerializedName("website")
    @NonNull
    private final String website;

    /**
     * Preview title
     */
    @SerializedName("title")
    @NonNull
    private final String title;

    /**
     * Embedded preview content
     */
    @SerializedName("preview")
    @NonNull
    private final EmbeddedPreview preview;

    public Preview(
        @NonNull final String pUrl,
        @NonNull final String pWebsite,
        @NonNull final String pTitle,
        @NonNull final EmbeddedPreview pPreview
    ) {
        // The NonNull annotations are not checked at runtime; whatever is passed is stored as is.
        url = pUrl;
        website = pWebsite;
        title = pTitle;
        preview = pPreview;
    }

    @NonNull
    public String getUrl() {
        return url;
    }

    @NonNull
    public String getWebsite() {
        return website;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public EmbeddedPreview getPreview() {
        return preview;
    }

    /**
     * All three embedded fields are optional; any left unset on the Builder stay null.
     */
    public static final class EmbeddedPreview {

        /**
         * Excerpt of the page
         */
        @SerializedName("excerpt")
        @Nullable
        private final String excerpt;

        /**
         * Image preview
         */
        @SerializedName("image")
        @Nullable
        private final String image;

        /**
         * Embed html preview
         */
        @SerializedName("embed")
        @Nullable
        private final String embed;

        /**
         * Private, so build() is the only way to create an instance from code.
         */
        private EmbeddedPreview(@NonNull final Builder builder) {
            this.excerpt = builder.excerpt;
            this.image = builder.image;
            this.embed = builder.embed;
        }

        @Nullable
        public String getExcerpt() {
            return excerpt;
        }

        @Nullable
        public String getImage() {
            return image;
        }

        @Nullable
        public String getEmbed() {
            return embed;
        }

        /**
         * Fields left unset stay null; each setter returns the same Builder so calls can be
         * chained.
         */
        public static final class Builder {
            private String excerpt;
            private String image;
            private String embed;

            public Builder setExcerpt(@Nullable final String pExcerpt) {
                excerpt = pExcerpt;
                return this;
            }

            public Builder setImage(@Nullable final String pImage) {
                image = pImage;
                return this;
            }

            public Builder setEmbed(@Nullable final String pEmbed) {
                embed = pEmbed;
                return this;
            }

            public EmbeddedPreview build() {
                // Values are copied at this point, so later setter calls on the same Builder do
                // not affect an already built preview.
                return new EmbeddedPreview(this);
            }
        }
    }
}
