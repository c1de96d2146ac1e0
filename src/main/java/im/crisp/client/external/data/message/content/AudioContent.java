package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Represents an audio content.
 */
public final class AudioContent extends Content {
    /**
     * The uploaded audio duration.
     */
    @SerializedName("duration")
    private final int duration;

    /**
     * A URL where the audio can be downloaded.
     */
    @SerializedName("url")
    @NonNull
    private final String url;

    /**
     * The type of the audio.
     */
    @SerializedName("type")
    @NonNull
    private final String type;

    /**
     * Creates a new instance of the {@link AudioContent}.
     * @param pUrl the audio URL where it can be downloaded.
     * @param pType the audio mime type.
     * @param pDuration the audio duration.
     */
    public AudioContent(@NonNull final String pUrl, @NonNull final String pType, final int pDuration) {
        // Duration is stored as given; the code sets no unit or range, so zero or negative values
        // pass through unchanged.
        this.type = pType;
        this.url = pUrl;
        this.duration = pDuration;
    }

    /**
     * Retrieves the audio duration.
     * @return The audio duration.
     */
    public int getDuration() {
        return this.duration;
    }

    /**
     * Retrieves the audio type.
     * @return The audio type.
     */
    @NonNull
    public String getType() {
        return this.type;
    }

    /**
     * Retrieves a URL where the audio can be downloaded.
     * @return The audio URL.
     */
    @NonNull
    public String getUrl() {
        return this.url;
    }

    @NonNull
    @Override
    public String toString() {
        // Duration is printed as a bare number while type and URL are quoted. Nothing is escaped,
        // so this string is only for logs and must not be parsed back.
        return "[" + Message.Type.AUDIO + ", {type: \"" + this.type + "\", url: \"" + this.url + "\", duration: " + this.duration + "}]";
    }
}
