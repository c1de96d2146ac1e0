package im.crisp.client.internal.dto;

import com.google.gson.annotations.SerializedName;

/**
 * Response time metrics of the website operators, as sent in session:joined.
 */
public final class ResponseMetrics
{
    /**
     * Mean response time, in milliseconds.
     */
    @SerializedName("mean")
    private long mean;
}
