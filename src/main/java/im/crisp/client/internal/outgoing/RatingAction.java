package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:feedback:rate", which rates the conversation. The server
 * answers with session:feedback:rated.
 */
public final class RatingAction extends BaseEvent {
    public static final String TYPE = "session:feedback:rate";

    @SerializedName("rating")
    private final int rating;

    @SerializedName("comment")
    @NonNull
    private final String comment;

    /**
     * No range check is made on rating here; whatever int the caller passes is serialized, next to
     * the non-null comment.
     */
    public RatingAction(int rating, @NonNull String comment) {
        type = TYPE;
        this.rating = rating;
        this.comment = comment;
    }
}
