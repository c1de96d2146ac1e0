package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:name:set", which sends the name given by the user.
 */
public final class NameUpdateAction extends BaseEvent {
    public static final String TYPE = "session:name:set";

    @SerializedName("name")
    @NonNull
    private final String name;

    public NameUpdateAction(@NonNull String name) {
        // The name is sent as is, with no trimming or empty check.
        type = TYPE;
        this.name = name;
    }
}
