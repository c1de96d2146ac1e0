package im.crisp.client.internal.form;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.TextContent;

/**
 * Implements a text message. On the wire its content is the bare text string.
 */
public final class TextMessage extends MessageContent {

    /**
     * Message text
     */
    @SerializedName("text")
    @NonNull
    private String text;

    /**
     * text is not checked for null.
     */
    public TextMessage(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public static TextMessage fromExternal(@NonNull TextContent content) {
        return new TextMessage(content.getText());
    }

    /**
     * Gets the message text
     *
     * @return Message text
     */
    @NonNull
    public String getText() {
        return text;
    }

    @Override
    @NonNull
    public Content toContent() {
        // Builds a new TextContent on each call; fromExternal reads the text back, so the text
        // survives a round trip.
        return new TextContent(text);
    }
}
