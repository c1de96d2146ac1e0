/*
 * Models the inbound helpdesk article-search event. Gson fills its fields from JSON under their
 * serialized names, and the private no-argument constructor stamps EVENT as the name of each
 * instance. Each ArticleSearchResult can also be written to and rebuilt from an Android Parcel.
 * The Parcel read and write orders must stay in step. getQuery reads through the nested search
 * object rather than a top-level field.
 */
package im.crisp.client.internal.event;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;

import java.util.Date;
import java.util.List;

public final class ArticleSearchEvent extends InboundAction {
    public static final String EVENT = "helpdesk:article:searched";

    /**
     * Mirrors the "search" JSON object that echoes the request; of its three fields, only query is
     * read here, through getQuery.
     */
    private static final class SearchQuery {
        @SerializedName("query")
        private String query;

        @SerializedName("locale")
        private String locale;

        @SerializedName("limit")
        private int limit;
    }

    public static final class ArticleSearchResult implements Parcelable {
        @SerializedName("slug")
        @NonNull
        private String slug;

        @SerializedName("locale")
        @NonNull
        private String locale;

        @SerializedName("title")
        @Nullable
        private String title;

        @SerializedName("category")
        @Nullable
        private String category;

        @SerializedName("excerpt")
        @Nullable
        private String excerpt;

        /**
         * Builds a result locally without an excerpt, so getExcerpt returns null for results made
         * this way.
         */
        public ArticleSearchResult(@NonNull String slug, @NonNull String locale, @Nullable String title, @Nullable String category) {
            this.slug = slug;
            this.locale = locale;
            this.title = title;
            this.category = category;
        }

        private ArticleSearchResult(Parcel in) {
            category = in.readString();
            excerpt = in.readString();
            locale = in.readString();
            if (locale == null) {
                locale = "en";
            }
            slug = in.readString();
            if (slug == null) {
                slug = "";
            }
            title = in.readString();
        }

        public static final Parcelable.Creator<ArticleSearchResult> CREATOR = new Parcelable.Creator<ArticleSearchResult>() {
            public ArticleSearchResult createFromParcel(Parcel in) {
                return new ArticleSearchResult(in);
            }

            public ArticleSearchResult[] newArray(int size) {
                return new ArticleSearchResult[size];
            }
        };

        @NonNull
        public String getSlug() {
            return slug;
        }

        @NonNull
        public String getLocale() {
            return locale;
        }

        @Nullable
        public String getCategory() {
            return category;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getExcerpt() {
            return excerpt;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the read order in the Parcel constructor above; the three
         * nullable fields may be written as null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(category);
            dest.writeString(excerpt);
            dest.writeString(locale);
            dest.writeString(slug);
            dest.writeString(title);
        }
    }

    @SerializedName("id")
    private Date searchId;

    @SerializedName("search")
    private SearchQuery search;

    @SerializedName("results")
    private List<ArticleSearchResult> results;

    private ArticleSearchEvent() {
        name = EVENT;
    }

    /**
     * Returns the deserialized list itself, so changes made by a caller show up in this event.
     */
    @NonNull
    public List<ArticleSearchResult> getResults() { return results; }

    /**
     * Dereferences search, so this needs the "search" object to have been present in the received
     * JSON.
     */
    @NonNull
    public String getQuery() { return search.query; }
}
