package im.crisp.client.internal.json;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Intermediary {@link TypeAdapterFactory} for customizing (de)serialization of one class. It wraps
 * the delegate adapter and calls {@link #writeExtras(Object, JsonElement)} once an instance has been
 * converted to a JSON tree, and {@link #readExtras(JsonElement, Object)} once an instance has been
 * read from one.
 */
public abstract class ExtraFieldAdapterFactory<C> implements TypeAdapterFactory {

    private final Class<C> rawType;

    ExtraFieldAdapterFactory(Class<C> rawType) {
        this.rawType = rawType;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Matches the exact raw class only. Subclasses of rawType get null and fall through to
        // other adapters.
        Class<? super T> theType = type.getRawType();
        return theType == rawType ? (TypeAdapter<T>) createAdapter(gson, (TypeToken<C>) type) : null;
    }

    private TypeAdapter<C> createAdapter(Gson gson, TypeToken<C> type) {
        // Passing this factory skips it when looking up the delegate. Without that, the lookup
        // would return this adapter again and recurse.
        final TypeAdapter<C> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        return new TypeAdapter<C>() {
            @Override
            public void write(JsonWriter out, C value) throws IOException {
                // The value goes through an intermediate tree so writeExtras can edit it before
                // anything is written.
                JsonElement tree = delegate.toJsonTree(value);
                writeExtras(value, tree);
                elementAdapter.write(out, tree);
            }

            @Override
            public C read(JsonReader in) throws IOException {
                JsonElement tree = elementAdapter.read(in);
                // readExtras sees both the raw tree and the built value, so it can read members
                // the delegate ignored.
                C value = delegate.fromJsonTree(tree);
                readExtras(tree, value);
                return value;
            }
        };
    }

    /**
     * Injects extra fields into the outcome JSON when serialising an instance.
     *
     * @param object An instance that is being serialized.
     * @param json   The JSON tree produced for the instance, to be written.
     */
    protected abstract void writeExtras(C object, JsonElement json);

    /**
     * Reads extra fields from JSON while deserialising an instance.
     *
     * @param json  A JSON tree to read.
     * @param object An instance that is being deserialized.
     */
    protected abstract void readExtras(JsonElement json, C object);
}
