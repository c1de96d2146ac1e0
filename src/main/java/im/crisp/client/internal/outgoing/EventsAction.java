/*
 * Gson writes the event with the events list under "events". The constructor assigns the inherited
 * type field from TYPE.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.internal.event.BaseEvent;

import java.util.List;

/**
 * Outbound event of type "session:events:push", which pushes events to the session timeline.
 */
public final class EventsAction extends BaseEvent {
    public static final String TYPE = "session:events:push";

    @SerializedName("events")
    @NonNull
    private final List<SessionEvent> events;

    /**
     * The list reference is stored as given, not copied, so any later change to it before
     * serialization is sent too.
     */
    public EventsAction(@NonNull List<SessionEvent> events) {
        type = TYPE;
        this.events = events;
    }
}
