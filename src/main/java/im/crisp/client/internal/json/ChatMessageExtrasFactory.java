package im.crisp.client.internal.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.form.TextMessage;

/**
 * Adjusts serialization of {@link ChatMessage}: the content of a text message is written as a
 * plain string.
 */
public final class ChatMessageExtrasFactory extends ExtraFieldAdapterFactory<ChatMessage> {

    ChatMessageExtrasFactory() {
        super(ChatMessage.class);
    }

    @Override
    protected void writeExtras(ChatMessage chatMessage, JsonElement jsonTree) {
        // Only text messages are rewritten. The cast assumes every TEXT message holds TextMessage
        // and throws ClassCastException otherwise.
        if (chatMessage.getContentType() == ChatMessage.ContentType.TEXT) {
            // Replaces the "content" member that the delegate produced with the bare text string.
            jsonTree.getAsJsonObject().add(
                    "content",
                    new JsonPrimitive(((TextMessage) chatMessage.getContent()).getText())
            );
        }
    }

    @Override
    protected void readExtras(JsonElement tree, ChatMessage chatMessage) {
        // No extra fields are read.
    }
}
