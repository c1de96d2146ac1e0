/*
 * Builds an outbound event whose payload holds an id taken at construction time and a nested
 * suggest object. Gson writes each field under its SerializedName key, and the constructor fills
 * the nested object.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

import java.util.Date;

/**
 * Outbound event of type "helpdesk:article:suggest", which asks for article titles matching the
 * text typed so far; the answer is "helpdesk:article:suggested".
 */
public final class HelpdeskSuggestAction extends BaseEvent {
    public static final String TYPE = "helpdesk:article:suggest";

    /**
     * Nested payload object. Only the outer constructor sets its fields, and it sets all three.
     */
    private static final class Suggest {
        @SerializedName("part")
        private String part;

        @SerializedName("locale")
        private String locale;

        @SerializedName("limit")
        private int limit;
    }

    /**
     * Set to the moment of construction. Date has millisecond resolution, so two events built in
     * the same millisecond carry equal ids.
     */
    @SerializedName("id")
    @NonNull
    private final Date id = new Date();

    @SerializedName("suggest")
    @NonNull
    private final Suggest suggest = new Suggest();

    public HelpdeskSuggestAction(@NonNull String part, @NonNull String locale, int limit) {
        type = TYPE;
        suggest.part = part;
        suggest.locale = locale;
        suggest.limit = limit;
    }
}
