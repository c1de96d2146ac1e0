/*
 * Models the inbound helpdesk article-suggestion event, filled by Gson, with the private
 * constructor stamping EVENT as its name. Callers read the suggested strings through getResults,
 * or take only the first one through getFirstResult.
 */
package im.crisp.client.internal.event;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;

import java.util.Date;
import java.util.List;

public final class ArticleSuggestEvent extends InboundAction {
    public static final String EVENT = "helpdesk:article:suggested";

    private static final class SuggestQuery {
        @SerializedName("part")
        private String part;

        @SerializedName("locale")
        private String locale;

        @SerializedName("limit")
        private int limit;
    }

    @SerializedName("id")
    private Date suggestId;

    @SerializedName("suggest")
    private SuggestQuery suggest;

    @SerializedName("results")
    @Nullable
    private List<String> results;

    private ArticleSuggestEvent() {
        name = EVENT;
    }

    @Nullable
    public List<String> getResults() { return results; }

    /**
     * Returns null both when "results" was absent and when it is empty, so callers need only a
     * null check.
     */
    @Nullable
    public String getFirstResult() {
        return (results != null && !results.isEmpty()) ? results.get(0) : null;
    }
}
