/*
 * The search fields are nested in a Search object that is written under "search", next to an id
 * taken from the creation time.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

import java.util.Date;

/**
 * Outbound event of type "helpdesk:article:search", which searches the helpdesk articles; the
 * answer, "helpdesk:article:searched", echoes the search.
 */
public final class HelpdeskSearchAction extends BaseEvent {
    public static final String TYPE = "helpdesk:article:search";

    /**
     * Fields are filled only by the outer constructor and are serialized under their own keys
     * inside "search".
     */
    private static final class Search {
        @SerializedName("query")
        private String query;

        @SerializedName("locale")
        private String locale;

        @SerializedName("limit")
        private int limit;
    }

    /**
     * Holds the time the action was built, not the time it is sent.
     */
    @SerializedName("id")
    @NonNull
    private final Date id = new Date();

    @SerializedName("search")
    @NonNull
    private final Search search = new Search();

    /**
     * Neither the limit nor the strings are checked here; zero or negative limits are sent
     * unchanged.
     */
    public HelpdeskSearchAction(@NonNull String query, @NonNull String locale, int limit) {
        type = TYPE;
        search.query = query;
        search.locale = locale;
        search.limit = limit;
    }
}
