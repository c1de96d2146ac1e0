/*
 * Registers a library Logger that collects message strings and installs CrispLogHandler as the
 * root handler. It then logs a warning on a java.util.logging anonymous logger, whose parent is
 * the root logger, and checks that the text arrives unchanged.
 */
package im.crisp.client.internal.util;

import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import im.crisp.client.external.Crisp;

/**
 * The java.util.logging records that the handler passes on to the library's loggers.
 */
@RunWith(RobolectricTestRunner.class)
public class CrispLogHandlerTest {

    @Test
    public void recordOfAnAnonymousLoggerReachesTheLibraryLoggers() {
        final List<String> messages = new ArrayList<>();
        Crisp.addLogger(new im.crisp.client.external.Logger() {
            @Override
            public void log(@NonNull Level level, @Nullable String tag, @NonNull String message) {
                messages.add(message);
            }

            // Throwable records are not collected; only the message overload is checked.
            @Override
            public void log(@Nullable String tag, @NonNull Throwable t) {
            }
        });
        CrispLogHandler.installRootHandler(new CrispLogHandler());

        Logger.getAnonymousLogger().warning("transport closed");

        assertTrue(messages.toString(), messages.contains("transport closed"));
    }
}
