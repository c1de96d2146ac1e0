/*
 * Saves settings whose customization plugin sets the welcome text with a %1s slot and whose
 * website name holds a dollar sign and a backslash. It then checks that the name is put into the
 * text unchanged.
 */
package im.crisp.client.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/**
 * The chat texts taken from the website settings.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeResourcesTest {

    @Test
    public void customWelcomeTextShowsAWebsiteNameWithDollarAndBackslashAsWritten() {
        final Context context = RuntimeEnvironment.getApplication();
        Crisp.configure(context, "website-theme-test");
        // After Java and JSON unescaping, the name is Cash $1 \ Carry; $ and \ are the characters
        // a regex replacement string treats specially.
        final SettingsEvent settings = GsonProvider.getGson().fromJson("{\"website\":\"Cash $1 \\\\ Carry\",\"settings\":{},"
                + "\"plugins\":{\"urn:crisp.im:customization:0\":{\"settings\":{\"text\":{\"theme_welcome\":{\"default_chat\":\"Welcome to %1s!\"}}}}}}",
                SettingsEvent.class);
        // saveSettings must accept the payload, or the custom welcome text would not be the one
        // read back.
        assertTrue(ChatCache.getInstance().saveSettings(settings));

        assertEquals("Welcome to Cash $1 \\ Carry!", ThemeResources.ThemeStrings.getWelcomeChatText(context));
    }
}
