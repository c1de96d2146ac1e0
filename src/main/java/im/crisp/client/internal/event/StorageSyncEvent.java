package im.crisp.client.internal.event;

import im.crisp.client.internal.action.InboundAction;

/**
 * Inbound confirmation of a storage:sync:update. It is only logged, so no field is read.
 */
public final class StorageSyncEvent extends InboundAction {
    public static final String EVENT = "storage:sync:updated";

    /**
     * The name is its only state.
     */
    private StorageSyncEvent() {
        name = EVENT;
    }
}
