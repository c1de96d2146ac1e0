package im.crisp.client.internal.dto;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Socket configuration.
 */
public final class SocketConfig
{
    private static final Pattern WEBSOCKET_SCHEME_PATTERN = Pattern.compile("(^ws{1,2})://");

    private static final String HTTPS_SCHEME = "https";

    @SerializedName("socket")
    private boolean socketEnabled;

    @SerializedName("buster")
    private long buster;

    @SerializedName("endpoints")
    private Endpoints endpoints;

    /**
     * Checks if the socket is enabled.
     *
     * @return {@code true} if the socket is enabled; otherwise, {@code false}
     */
    public final boolean isSocketEnabled()
    {
        return this.socketEnabled;
    }

    /**
     * Retrieves the cache buster.
     *
     * @return The cache buster as a long value.
     */
    public final long getBuster()
    {
        return this.buster;
    }

    /**
     * Retrieves the URL of the socket client endpoint. A WebSocket scheme
     * is replaced by "https".
     *
     * @return The URL of the socket as a {@link URL} object,
     * or {@code null} if the URL is malformed.
     */
    @Nullable
    public final URL getSocketUrl()
    {
        // Throws if the endpoints or their socket entry are missing from the payload.
        String target = this.endpoints.socket.client;

        // Transform endpoint to proper HTTP scheme
        Matcher matcher = WEBSOCKET_SCHEME_PATTERN.matcher(target);
        if (matcher.find())
        {
            // Check to replace the protocol
            int startIndex = matcher.start(1);
            int endIndex = matcher.end(1);
            if (startIndex > -1 && endIndex > -1 && target.length() > endIndex)
            {
                // Build a transformed string using HTTPS scheme instead of WebSocket scheme
                target = HTTPS_SCHEME + target.substring(endIndex);
            }
        }

        try
        {
            // A target that is still malformed, including one with a non-WebSocket scheme that
            // Java does not recognize, falls through to return null.
            return new URL(target);
        }
        catch (MalformedURLException ignored)
        {
        }

        // Malformed URL
        return null;
    }

    private static final class Endpoints
    {
        @SerializedName("socket")
        private SocketEndpoints socket;

        private static final class SocketEndpoints
        {
            @SerializedName("client")
            private String client;

            @SerializedName("stream")
            private String stream;
        }
    }
}
