package im.crisp.client.internal.action;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:join", which joins an existing session. The server answers with
 * session:joined.
 */
public final class SessionResumeAction extends BaseEvent {
    public static final String TYPE = "session:join";

    /**
     * The wire key is fixed by the annotation, so renaming the field does not change the payload.
     */
    @SerializedName("session_id")
    @NonNull
    private final String sessionId;

    public SessionResumeAction(@NonNull String sessionId) {
        type = TYPE;
        // Stored as given. No check is made on its content here.
        this.sessionId = sessionId;
    }
}
