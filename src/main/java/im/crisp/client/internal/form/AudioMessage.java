/*
 * Converts audio content between the external model and this Gson-serialized form, carrying type,
 * URL and duration. fromExternal handles a malformed URL by logging an error and returning null,
 * and toContent rebuilds the external content from the stored fields.
 */
package im.crisp.client.internal.form;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements an audio message
 */
public final class AudioMessage extends MessageContent {

    /**
     * Audio type
     */
    @SerializedName("type")
    @NonNull
    private String type;

    /**
     * Audio URL
     */
    @SerializedName("url")
    @NonNull
    private URL url;

    /**
     * Audio duration
     */
    @SerializedName("duration")
    private int duration;

    private AudioMessage(@NonNull URL url, @NonNull String type, int duration) {
        this.type = type;
        this.url = url;
        this.duration = duration;
    }

    /**
     * MessageContent.fromContent reaches this method reflectively by its name and AudioContent
     * parameter, so renaming it or changing its parameter type breaks that dispatch.
     */
    @Nullable
    public static AudioMessage fromExternal(@NonNull AudioContent content) {
        String url = content.getUrl();

        try {
            // new URL throws MalformedURLException for a string it cannot parse, such as one with
            // no known protocol, and that case lands in the catch below.
            return new AudioMessage(new URL(url), content.getType(), content.getDuration());
        } catch (MalformedURLException e) {
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Audio message: unable to parse url " + url + ". Ignoring...");
        }

        return null;
    }

    /**
     * Gets the audio file {@link URL}
     *
     * @return Audio file {@link URL}
     */
    @NonNull
    public URL getUrl() {
        return url;
    }

    /**
     * Gets the audio duration
     *
     * @return Audio duration
     */
    public int getDuration() {
        return duration;
    }

    @Override
    @NonNull
    public Content toContent() {
        return new AudioContent(url.toExternalForm(), type, duration);
    }

}
