package im.crisp.client.internal.event;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;
import im.crisp.client.internal.form.AnimationMessage;

import java.util.Date;
import java.util.List;

/**
 * Inbound event with the animations (GIFs) found for a query. The request id and the query are
 * echoed, so a picker can match the results to the query it sent.
 */
public final class AnimationsListedEvent extends InboundAction {
    public static final String EVENT = "media:animation:listed";

    /**
     * The request id arrives under "id" and is read as a Date.
     */
    @SerializedName("id")
    private Date listId;

    @SerializedName("query")
    @Nullable
    private String query;

    /**
     * Each result has the {type, url} shape of an animation message, so it can be sent as is.
     */
    @SerializedName("results")
    @Nullable
    private List<AnimationMessage> results;

    /**
     * Gson runs this private no-arg constructor, so parsed instances still get their name.
     */
    private AnimationsListedEvent() {
        name = EVENT;
    }

    /**
     * Null when the payload has no "query" or "results".
     */
    @Nullable
    public String getQuery() { return query; }

    @Nullable
    public List<AnimationMessage> getResults() { return results; }
}
