package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

import java.util.List;

/**
 * Outbound event of type "message:acknowledge:read", which marks messages as read by the visitor.
 */
public final class MessagesReadAction extends BaseEvent {
    public static final String TYPE = "message:acknowledge:read";

    @SerializedName("fingerprints")
    @NonNull
    private final List<Long> fingerprints;

    /**
     * The list is stored as given. An empty list still produces an event with no fingerprints.
     */
    public MessagesReadAction(@NonNull List<Long> fingerprints) {
        type = TYPE;
        this.fingerprints = fingerprints;
    }
}
