package im.crisp.client.internal.action;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:heartbeat", sent periodically once the session is joined so the
 * server keeps it alive. It has no payload.
 */
public final class HeartbeatAction extends BaseEvent {
    public static final String TYPE = "session:heartbeat";

    public HeartbeatAction() {
        // Only the type is set, so the event carries nothing else.
        type = TYPE;
    }
}
