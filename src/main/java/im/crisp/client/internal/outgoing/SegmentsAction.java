package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

import java.util.List;

/**
 * Outbound event of type "session:segments:set", which adds segments to the session, or replaces
 * them all when overwrite is set.
 */
public final class SegmentsAction extends BaseEvent {
    public static final String TYPE = "session:segments:set";

    @SerializedName("segments")
    @NonNull
    private final List<String> segments;

    @SerializedName("overwrite")
    private final boolean overwrite;

    /**
     * The list is kept by reference, not copied, so changes the caller makes before serialization
     * show up in the payload.
     */
    public SegmentsAction(@NonNull List<String> segments, boolean overwrite) {
        type = TYPE;
        this.segments = segments;
        this.overwrite = overwrite;
    }
}
