/*
 * Represents a typing indicator that is either START or STOP, with a timestamp. start() and stop()
 * each build one stamped with the current time. A START indicator lapses EXPIRY_MS (180000 ms,
 * three minutes) after its timestamp. Both isExpired and getRemainingTime measure this against the
 * wall clock at the moment of the call.
 */
package im.crisp.client.internal.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;

import java.util.Date;

public final class ComposeEvent extends InboundAction {
    public static final String EVENT = "message:compose:received";
    public static final int EXPIRY_MS = 180000;

    @SerializedName("type")
    @Nullable
    private ComposeType type;

    @SerializedName("timestamp")
    @Nullable
    private Date timestamp;

    public static ComposeEvent start() {
        ComposeEvent compose = new ComposeEvent();
        compose.timestamp = new Date();
        compose.type = ComposeType.START;
        return compose;
    }

    public static ComposeEvent stop() {
        ComposeEvent compose = new ComposeEvent();
        compose.timestamp = new Date();
        compose.type = ComposeType.STOP;
        return compose;
    }

    public enum ComposeType {
        @SerializedName("start") START,
        @SerializedName("stop") STOP,
    }

    private ComposeEvent() {
        name = EVENT;
    }

    @NonNull
    public ComposeType getType() {
        // A missing type is treated as STOP.
        return type != null ? type : ComposeType.STOP;
    }

    /**
     * STOP events and events without a timestamp never expire. For example, a START stamped at t=0
     * counts as expired from t=180000 on.
     */
    public boolean isExpired() {
        long now = new Date().getTime();
        return type == ComposeType.START
            && timestamp != null
            && (now - timestamp.getTime() >= EXPIRY_MS);
    }

    /**
     * Get the remaining expiry duration, in milliseconds
     */
    public long getRemainingTime() {
        long now = new Date().getTime();
        if (type == ComposeType.START && timestamp != null) {
            // For example, a timestamp of 1000 with now at 61000 gives 1000 + 180000 - 61000 =
            // 120000. The value is not clamped, so it goes negative once the indicator has
            // expired.
            return timestamp.getTime() + EXPIRY_MS - now;
        }
        else {
            return 0;
        }
    }
}
