package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

import java.util.Date;

/**
 * Outbound event of type "media:animation:list", which lists the animations (GIFs) matching a
 * query; the answer is "media:animation:listed".
 */
public final class AnimationListAction extends BaseEvent {
    public static final String TYPE = "media:animation:list";

    /**
     * The id is the time the action was built, not the time it is sent.
     */
    @SerializedName("id")
    @NonNull
    private final Date id = new Date();

    @SerializedName("query")
    @NonNull
    private final String query;

    public AnimationListAction(@NonNull String query) {
        type = TYPE;
        // The query goes out as is. An empty query is not rejected here.
        this.query = query;
    }
}
