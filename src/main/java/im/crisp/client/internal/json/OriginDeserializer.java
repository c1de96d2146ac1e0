/*
 * Converts a MessageOrigin to and from a bare JSON string: serialize writes origin.getValue(), and
 * deserialize wraps the element's string in a new MessageOrigin. No validation happens here, so
 * any string becomes an origin.
 */
package im.crisp.client.internal.json;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import im.crisp.client.internal.data.ChatMessage;

import java.lang.reflect.Type;

/**
 * Custom serializer and deserializer for {@link im.crisp.client.internal.data.ChatMessage.MessageOrigin},
 * read from and written as a plain string.
 */
public class OriginDeserializer implements
        JsonSerializer<ChatMessage.MessageOrigin>,
        JsonDeserializer<ChatMessage.MessageOrigin> {

    @Override
    public JsonElement serialize(@NonNull ChatMessage.MessageOrigin origin,
                                 @NonNull Type type, @NonNull JsonSerializationContext context) {
        return new JsonPrimitive(origin.getValue());
    }

    @Override
    public ChatMessage.MessageOrigin deserialize(@NonNull JsonElement jsonElement,
                                                    @NonNull Type type, @NonNull JsonDeserializationContext context)
            throws JsonParseException {
        // JSON null origins are already replaced by a CHAT origin in AbstractMessageDeserializer
        // before context.deserialize is called.
        return new ChatMessage.MessageOrigin(jsonElement.getAsString());
    }
}
