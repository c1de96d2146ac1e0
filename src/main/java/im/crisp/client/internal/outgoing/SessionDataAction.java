package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:data:set", which merges key/value pairs (booleans, numbers or
 * strings) into the session data.
 */
public final class SessionDataAction extends BaseEvent {
    public static final String TYPE = "session:data:set";

    @SerializedName("data")
    @NonNull
    private final JsonObject data;

    /**
     * The JsonObject is kept by reference, so edits the caller makes to it before sending change
     * what gets merged.
     */
    public SessionDataAction(@NonNull JsonObject data) {
        type = TYPE;
        this.data = data;
    }
}
