package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Represents an animation content.
 */
public final class AnimationContent extends Content {
    /**
     * A URL where the animation can be downloaded.
     */
    @SerializedName("url")
    @NonNull
    private final String url;

    /**
     * The type of the animation.
     */
    @SerializedName("type")
    @NonNull
    private final String type;

    /**
     * Retrieves a new gif animation content from the provided URL.
     * @param url the animation URL.
     * @return The {@link AnimationContent}.
     */
    public static AnimationContent gif(@NonNull final String url) {
        // The MIME type is fixed to "image/gif", so only the URL varies; use the public
        // constructor for any other animation type.
        return new AnimationContent(url, "image/gif");
    }

    /**
     * Creates a new instance of the {@link AnimationContent}.
     * @param pUrl the animation URL where it can be downloaded.
     * @param pType the animation mime type.
     */
    public AnimationContent(@NonNull final String pUrl, @NonNull final String pType) {
        // The non-null annotations are not checked at runtime, so a null argument is stored as is
        // and later returned by the @NonNull getters.
        this.type = pType;
        this.url = pUrl;
    }

    /**
     * Retrieves the animation type.
     * @return The animation type.
     */
    @NonNull
    public String getType() {
        return this.type;
    }

    /**
     * Retrieves a URL where the animation can be downloaded.
     * @return The animation URL.
     */
    @NonNull
    public String getUrl() {
        return this.url;
    }

    @NonNull
    @Override
    public String toString() {
        // Output looks like [<type>, {type: "image/gif", url: "..."}]. Values are inserted raw
        // with no escaping, so a quote inside the URL makes the text ambiguous; it is meant for
        // logs, not for parsing.
        return "[" + Message.Type.ANIMATION + ", {type: \"" + this.type + "\", url: \"" + this.url + "\"}]";
    }
}
