/*
 * Turns a message:updated payload into a MessageUpdatedEvent holding the message fingerprint and
 * its new content. Only the fingerprint and content are read from the JSON; the content type comes
 * from the message already stored in ChatCache. An update for a fingerprint that is not cached is
 * logged and dropped. Decoding failures are logged, and every failure path returns null.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.form.MessageContent;
import im.crisp.client.internal.form.TextMessage;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.event.MessageUpdatedEvent;
import im.crisp.client.internal.event.BaseMessageEvent;

import java.lang.reflect.Type;

/**
 * Class responsible for
 * {@link com.google.gson.Gson} to deserialize {@link JsonObject} contains
 * message:updated inside to a {@link MessageUpdatedEvent} objects.
 */
public final class MessageUpdatedDeserializer implements JsonDeserializer<MessageUpdatedEvent> {

    @Override
    public MessageUpdatedEvent deserialize(@NonNull JsonElement jsonElement, @NonNull Type type,
                                           @NonNull JsonDeserializationContext context) throws JsonParseException {
        try {
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            long fingerprint = jsonObject.getAsJsonPrimitive(BaseMessageEvent.FINGERPRINT_KEY).getAsLong();
            // The cache lookup must succeed before the content can be decoded, since the payload
            // itself carries no type.
            ChatMessage oldMessage = ChatCache.getInstance().getMessage(fingerprint);
            if (oldMessage == null) {
                Crisp.log(
                        Logger.Level.ERROR,
                        Crisp.TAG,
                        "message:updated: message with fingerprint " + fingerprint + " not found, ignoring..."
                );
                return null;
            }

            // The content type is taken from the cached message
            ChatMessage.ContentType messageType = oldMessage.getType();
            // Reached only for a cached message whose type has no content class; the log text is
            // shared with the full message deserializer.
            Class<? extends MessageContent> contentClass = ChatMessage.ContentType.TYPE_TO_CLASS.get(messageType);
            if (contentClass == null) {
                Crisp.log(
                        Logger.Level.ERROR,
                        Crisp.TAG,
                        "message:updated: type field - expected one of [text, file, animation, audio, picker, field, carousel] found " +
                                messageType + ", ignoring..."
                );
                return null;
            }
            MessageContent content = null;
            JsonElement element = jsonObject.get(BaseMessageEvent.CONTENT_KEY);
            // Same rule as for new messages: a text update must be a plain string, and a
            // non-string leaves content null, so null is returned without logging.
            if (messageType == ChatMessage.ContentType.TEXT) {
                // Text content is sent as a plain string
                if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
                    String textContent = element.getAsString();
                    content = new TextMessage(textContent);
                }
            } else {
                // Non-text updates must be JSON objects; anything else throws
                // IllegalStateException, which is caught and logged.
                content = context.deserialize(element.getAsJsonObject(), contentClass);
            }
            if (content != null) {
                return new MessageUpdatedEvent(fingerprint, content);
            }
        } catch (ClassCastException | IllegalArgumentException | IllegalStateException | JsonParseException error) {
            // NullPointerException is not in this catch list, unlike the full message
            // deserializer.
            String message = error.getLocalizedMessage();
            Crisp.log(Logger.Level.ERROR,
                    Crisp.TAG,
                    "message:updated: " + jsonElement + "\n" +
                            ((message == null) ? "Error while parsing message" : message) +
                            " ignoring...");
        }
        return null;
    }
}
