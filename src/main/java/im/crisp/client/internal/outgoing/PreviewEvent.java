package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "message:preview:send", which sends a preview of the text being
 * composed.
 */
public final class PreviewEvent extends BaseEvent {
    public static final String TYPE = "message:preview:send";

    @SerializedName("text")
    @NonNull
    private final String text;

    /**
     * The text goes out exactly as given, so an empty string still sends an empty preview rather
     * than none.
     */
    public PreviewEvent(@NonNull String text) {
        type = TYPE;
        this.text = text;
    }
}
