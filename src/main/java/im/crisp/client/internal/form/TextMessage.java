package im.crisp.client.internal.form;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.TextContent;
import im.crisp.client.internal.dto.UrlPreview;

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

    /**
     * Gets the link preview shown under the text. Previews arrive with the message, not with its
     * text content, so a text content alone has none.
     *
     * @return Always null
     */
    @Nullable
    public UrlPreview getBody() {
        return null;
    }

    @Override
    @NonNull
    public Content toContent() {
        return new TextContent(text);
    }
}
