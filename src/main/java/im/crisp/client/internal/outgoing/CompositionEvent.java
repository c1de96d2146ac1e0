package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "message:composition:send", which sends the text being composed.
 */
public final class CompositionEvent extends BaseEvent {
    public static final String TYPE = "message:composition:send";

    @SerializedName("text")
    @NonNull
    private final String text;

    public CompositionEvent(@NonNull String text) {
        // The text is sent as is. An empty string still produces an event.
        type = TYPE;
        this.text = text;
    }
}
