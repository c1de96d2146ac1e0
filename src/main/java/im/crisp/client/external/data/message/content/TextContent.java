package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;

import im.crisp.client.external.data.message.Message;

/**
 * Represents a text content.
 */
public final class TextContent extends Content {
    /**
     * The message content.
     */
    @NonNull
    private final String text;

    /**
     * Creates a new instance of the {@link TextContent}
     * @param pText the message content.
     */
    public TextContent(@NonNull final String pText) {
        // Unlike the other content types, this field has no @SerializedName annotation, so Gson
        // uses the field name "text" as the JSON key.
        this.text = pText;
    }

    /**
     * Retrieves the message text content.
     * @return The message text content.
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    @NonNull
    @Override
    public String toString() {
        // The text is wrapped in quotes without escaping, so any quotes inside it pass through
        // unchanged.
        return "[" + Message.Type.TEXT + ", \"" + this.text + "\"]";
    }
}
