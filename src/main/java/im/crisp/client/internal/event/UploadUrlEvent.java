/*
 * Models the inbound event that carries upload URLs and a size limit, filled by Gson, with its
 * name set by the private constructor. The nested url and policy objects stay private. Each getter
 * null-checks its nested object and falls back to null or 0 when that object is absent.
 */
package im.crisp.client.internal.event;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;

import java.net.URL;

public class UploadUrlEvent extends InboundAction {
    public static final String EVENT = "bucket:url:upload:generated";

    @SerializedName("id")
    private String uploadId;

    @SerializedName("from")
    private String from;

    @SerializedName("identifier")
    private String identifier;

    @SerializedName("type")
    private String type;

    @SerializedName("url")
    private UploadUrls urls;

    @SerializedName("policy")
    private UploadPolicy policy;

    private UploadUrlEvent() {
        name = EVENT;
    }

    /**
     * Gson parses the resource and signed strings into java.net.URL values.
     */
    private static final class UploadUrls {
        @SerializedName("resource")
        private URL resourceUrl;
        @SerializedName("signed")
        private URL signedUrl;
    }

    private static final class UploadPolicy {
        @SerializedName("size_limit")
        private int sizeLimit;
    }

    public final String getUploadId() { return uploadId; }

    /**
     * Returns 0 when no policy object arrived, which callers cannot tell apart from an explicit
     * limit of zero.
     */
    public final int getSizeLimit() {
        if (policy != null) {
            return policy.sizeLimit;
        }
        return 0;
    }

    @Nullable
    public final URL getResourceUrl() {
        if (urls != null) {
            return urls.resourceUrl;
        }
        return null;
    }

    @Nullable
    public final URL getSignedUrl() {
        if (urls != null) {
            return urls.signedUrl;
        }
        return null;
    }

    /**
     * True only when the url object arrived and its signed entry was set.
     */
    public final boolean hasSignedUrl() { return getSignedUrl() != null; }
}
