package im.crisp.client.internal.json;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Custom serializer and deserializer for {@link Date}, read from and written as epoch
 * milliseconds.
 */
public final class DateAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

    @Override
    public JsonElement serialize(@NonNull Date date, @NonNull Type type,
                                 @NonNull JsonSerializationContext context) {
        // For example, new Date(1500) is written as 1500.
        return new JsonPrimitive(date.getTime());
    }

    /**
     * A value that is not a number makes getAsLong throw.
     */
    @Override
    public Date deserialize(@NonNull JsonElement jsonElement, @NonNull Type type,
                            @NonNull JsonDeserializationContext context) throws JsonParseException {
        // JsonPrimitive also parses a numeric string, so both 1500 and "1500" give the same Date.
        return new Date(jsonElement.getAsLong());
    }
}
