package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.util.DeviceUtils;

import java.util.Collections;
import java.util.List;

/**
 * Outbound event of type "storage:sync:update", which stores the session state or messages on the
 * server. The storage object has the shape of "storage" in session:joined: {state, message}. The
 * server answers with storage:sync:updated.
 */
public final class EventType extends BaseEvent {
    public static final String TYPE = "storage:sync:update";

    /**
     * Kind of data synced, used as the prefix of the request id.
     */
    public enum EventKind {
        /**
         * value is the prefix of the request id; for example, a state sync id starts with "state".
         */
        STATE("state"),
        MESSAGE("message");

        private final String value;

        EventKind(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Exactly one field is set per event: state by of(SessionState), messages by the list
     * factories. The other stays null.
     */
    private static final class Storage {
        @SerializedName("state")
        @Nullable
        private SessionState state;

        @SerializedName("message")
        @Nullable
        private List<ChatMessage> messages;
    }

    /**
     * Request id "kind/random/counter", built by DeviceUtils.buildRequestId.
     */
    @SerializedName("id")
    @NonNull
    private final String id;

    @SerializedName("storage")
    @NonNull
    private final Storage storage;

    /**
     * The constructor is private, so only the factories below build instances, and kind always
     * matches the field they set.
     */
    private EventType(@NonNull EventKind kind, @NonNull Storage storage) {
        type = TYPE;
        // The id is built per instance, so each sync gets its own id.
        this.id = DeviceUtils.buildRequestId(kind);
        this.storage = storage;
    }

    @NonNull
    public static EventType of(@NonNull SessionState state) {
        Storage storage = new Storage();
        storage.state = state;
        return new EventType(EventKind.STATE, storage);
    }

    @NonNull
    public static EventType of(@NonNull ChatMessage message) {
        // A single message is sent as a one-element list. The list from singletonList is
        // immutable.
        return of(Collections.singletonList(message));
    }

    @NonNull
    public static EventType of(@NonNull List<ChatMessage> messages) {
        Storage storage = new Storage();
        // The list is stored as given, not copied. Changes made before serialization are sent.
        storage.messages = messages;
        return new EventType(EventKind.MESSAGE, storage);
    }
}
