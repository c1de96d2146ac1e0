package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "message:compose:send", which tells whether the visitor is typing. The
 * state uses the same "type" key and values as the inbound message:compose:received.
 */
public final class TypingEvent extends BaseEvent {
    public static final String TYPE = "message:compose:send";

    /**
     * Gson writes these as the lowercase strings start and stop through their SerializedName
     * values.
     */
    public enum State {
        @SerializedName("start") START,
        @SerializedName("stop") STOP,
    }

    /**
     * The field is named state, but it is written under the key type, beside the event's own type.
     */
    @SerializedName("type")
    @NonNull
    private final State state;

    /**
     * Draft text, left out of the payload when null (the caller passes null when the draft is
     * not to be shared).
     */
    @SerializedName("text")
    @Nullable
    private final String text;

    /**
     * Text comes before state here; passing null text drops the draft from the payload.
     */
    public TypingEvent(@Nullable String text, @NonNull State state) {
        type = TYPE;
        this.text = text;
        this.state = state;
    }
}
