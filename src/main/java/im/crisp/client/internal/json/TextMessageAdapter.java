/*
 * Adjusts how an outgoing MessageEvent is serialized by the generic extra-field adapter. For a
 * TEXT message, the content field is replaced with the bare text string instead of an object.
 * Reading adds nothing. This mirrors the incoming deserializers, which expect text content as a
 * plain string.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.outgoing.MessageEvent;
import im.crisp.client.internal.event.BaseMessageEvent;

/**
 * Adapter writing the content of a text {@link MessageEvent}
 * as a plain string.
 */
public final class TextMessageAdapter extends ExtraFieldAdapterFactory {

    TextMessageAdapter() {
        // Binds this adapter to MessageEvent, which the casts in readExtras and writeExtras rely
        // on.
        super(MessageEvent.class);
    }

    @Override
    protected void readExtras(JsonElement jsonElement, Object object) {
        MessageEvent messageEvent = (MessageEvent) object;
        readContent(jsonElement, messageEvent);
    }

    @Override
    protected void writeExtras(Object object, JsonElement jsonElement) {
        MessageEvent messageEvent = (MessageEvent) object;
        writeContent(messageEvent, jsonElement);
    }

    /**
     * Intentionally empty: no extra handling is applied when reading a MessageEvent.
     */
    protected void readContent(@NonNull JsonElement jsonElement,
                               @NonNull MessageEvent messageEvent) {
    }

    protected void writeContent(@NonNull MessageEvent messageEvent,
                                @NonNull JsonElement jsonElement) {
        // Other content types keep the content the base adapter already wrote.
        if (messageEvent.getContentType() == ChatMessage.ContentType.TEXT) {
            // Assumes a TEXT content type always carries a TextMessage, otherwise this cast
            // throws.
            TextMessage textContent = (TextMessage) messageEvent.getContent();
            // Overwrites any existing content entry, so {"content":{...}} becomes {"content":"hi"}
            // for the text "hi".
            jsonElement.getAsJsonObject().add(BaseMessageEvent.CONTENT_KEY,
                    new JsonPrimitive(textContent.getText()));
        }
    }
}
