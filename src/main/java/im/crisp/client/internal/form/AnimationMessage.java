/*
 * Converts animation content between the external content model and this Gson-serialized internal
 * form: fromExternal parses the URL string and returns null when it is malformed, and toContent
 * turns the stored URL back into its string form.
 */
package im.crisp.client.internal.form;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.Content;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implements an animation message
 */
public final class AnimationMessage extends MessageContent {

    /**
     * Animation type
     */
    @SerializedName("type")
    @NonNull
    private String type;

    /**
     * Animation URL
     */
    @SerializedName("url")
    @Nullable
    private URL url;

    private AnimationMessage(@NonNull String type, @NonNull URL url) {
        this.type = type;
        this.url = url;
    }

    /**
     * MessageContent.fromContent finds this method through reflection by its name and exact
     * AnimationContent parameter, so renaming it or changing its signature breaks that lookup. A
     * null result is passed straight through to that caller.
     */
    @Nullable
    public static AnimationMessage fromExternal(@NonNull AnimationContent content) {
        String url = content.getUrl();

        try {
            return new AnimationMessage(content.getType(), new URL(url));
        } catch (MalformedURLException e) {
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Animation message: unable to parse url " + url + ". Ignoring...");
        }

        return null;
    }

    /**
     * Gets the animation type
     *
     * @return Animation type
     */
    @NonNull
    public String getType() {
        return type;
    }

    /**
     * Gets the animation file {@link URL}
     *
     * @return Animation file {@link URL}
     */
    @Nullable
    public URL getUrl() {
        return url;
    }

    @Override
    @Nullable
    public Content toContent() {
        // The url field is nullable, so no external content is built without one and the caller
        // gets null instead.
        if (url != null) {
            return new AnimationContent(url.toExternalForm(), type);
        }
        return null;
    }

}
