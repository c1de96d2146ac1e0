/*
 * Converts between the public origin enum and its wire string by way of ChatMessage.MessageOrigin,
 * which holds the string-to-type mapping. Both directions match constants by name, so
 * Message.Origin and OriginType must declare the same constant names.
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

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.data.ChatMessage;

import java.lang.reflect.Type;

/**
 * Custom serializer and deserializer for {@link Message.Origin}, read from and written as the
 * origin string of {@link ChatMessage.MessageOrigin}.
 */
public final class MessageOriginAdapter implements
        JsonSerializer<Message.Origin>,
        JsonDeserializer<Message.Origin> {

    @Override
    public JsonElement serialize(@NonNull Message.Origin origin, @NonNull Type type,
                                 @NonNull JsonSerializationContext context) {
        // valueOf throws IllegalArgumentException if OriginType has no constant with this name.
        ChatMessage.MessageOrigin.OriginType originType =
                ChatMessage.MessageOrigin.OriginType.valueOf(origin.name());
        // The MessageOrigin built from the type supplies the exact string that is written.
        return new JsonPrimitive(new ChatMessage.MessageOrigin(originType).getValue());
    }

    /**
     * An origin string of no known type gives null.
     */
    @Override
    public Message.Origin deserialize(@NonNull JsonElement jsonElement, @NonNull Type type,
                                      @NonNull JsonDeserializationContext context)
            throws JsonParseException {
        ChatMessage.MessageOrigin.OriginType originType =
                new ChatMessage.MessageOrigin(jsonElement.getAsString()).getOriginType();
        // A known type is mapped back by name; valueOf throws if Message.Origin lacks that name.
        return originType != null ? Message.Origin.valueOf(originType.name()) : null;
    }
}
