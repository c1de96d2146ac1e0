/*
 * Writes a Uri as its string form and reads it back with Uri.parse, so a value comes back as the
 * same string it was written as.
 */
package im.crisp.client.internal.json;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Custom serializer and deserializer for {@link Uri}, read from and written as a plain string.
 */
public final class UriAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {

    @Override
    public JsonElement serialize(@NonNull Uri uri, @NonNull Type type,
                                 @NonNull JsonSerializationContext context) {
        return new JsonPrimitive(uri.toString());
    }

    @Override
    public Uri deserialize(@NonNull JsonElement jsonElement, @NonNull Type type,
                           @NonNull JsonDeserializationContext context) throws JsonParseException {
        // Uri.parse does no validation, so any string, even a malformed one, gives a Uri; a JSON
        // object makes getAsString throw first.
        return Uri.parse(jsonElement.getAsString());
    }
}
