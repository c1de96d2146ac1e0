/*
 * Gson fills both nullable fields from the "health" and "last" keys; a missing key leaves its
 * getter returning null.
 */
package im.crisp.client.internal.dto;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Health status of the session, as sent in session:joined under "status".
 */
public final class SessionState
{
    @SerializedName("health")
    @Nullable
    private SessionStatus status;

    @SerializedName("last")
    @Nullable
    private Date lastSeen;

    @Nullable
    public SessionStatus getStatus()
    {
        return status;
    }

    @Nullable
    public Date getLastSeen()
    {
        return lastSeen;
    }

    /**
     * Gson gives a null status for a health string that matches none of these three names.
     */
    public enum SessionStatus
    {
        @SerializedName("healthy")
        HEALTHY,
        @SerializedName("sick")
        SICK,
        @SerializedName("dead")
        DEAD
    }
}
