/*
 * Parses a SocketConfig from a small JSON prelude with Gson and checks how its client socket
 * endpoint becomes an https URL, that a malformed endpoint gives null, and that the buster and
 * socket flag come through. A last test checks that the library's resources load and that its
 * NoActionBar theme is a Material 3 theme.
 */
package im.crisp.client.internal.dto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.TypedValue;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.R;

@RunWith(RobolectricTestRunner.class)
public class SocketConfigTest
{
    /**
     * Builds a config with socket enabled, buster 42 and the given string as
     * endpoints.socket.client.
     */
    private static SocketConfig prelude(String client)
    {
        return new Gson().fromJson("{\"socket\":true,\"buster\":42,\"endpoints\":{\"socket\":{\"client\":\""
                + client + "\"}}}", SocketConfig.class);
    }

    @Test
    public void websocketEndpointGivesHttpsUrl()
    {
        SocketConfig config = prelude("wss://client.relay.test/socket");
        // wss becomes https with host and path kept.
        assertEquals("https://client.relay.test/socket", config.getSocketUrl().toString());
        assertEquals("https://localhost:8080/", prelude("ws://localhost:8080/").getSocketUrl().toString());
        assertEquals(42, config.getBuster());
        assertTrue(config.isSocketEnabled());
    }

    @Test
    public void malformedEndpointGivesNull()
    {
        // A string with no scheme, or one with an unknown scheme, yields null rather than an
        // exception.
        assertNull(prelude("not a url").getSocketUrl());
        assertNull(prelude("ftp2://host/").getSocketUrl());
    }

    @Test
    public void resourceApkLoadsWithMaterial3Theme()
    {
        Context context = RuntimeEnvironment.getApplication();
        // Looking up a resource entry name fails if the library's resources are not loaded.
        assertEquals("crisp_is_rtl", context.getResources().getResourceEntryName(R.bool.crisp_is_rtl));
        context.setTheme(R.style.Theme_Crisp_SDK_NoActionBar);
        TypedValue value = new TypedValue();
        assertTrue(context.getTheme().resolveAttribute(com.google.android.material.R.attr.isMaterial3Theme, value, true));
        // A nonzero data means the attribute resolved to true.
        assertTrue(value.data != 0);
    }
}
