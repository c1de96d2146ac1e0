/*
 * Base throwable for the SDK's errors. Each subclass overrides getLocalizedMessage to prefix the
 * message with its own label, and shared message constants are kept here. It extends Throwable
 * rather than Exception, so a catch (Exception e) block does not catch it.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public class CrispException extends Throwable {

    public CrispException(final String pMsg, final Throwable pCause) {
        super(pMsg, pCause);
    }

    public CrispException(final String pMsg) {
        super(pMsg);
    }

    public CrispException(final Throwable pCause) {
        super(pCause);
    }

    /**
     * @return The {@link Throwable} message prefixed with a label representing the specific exception subclass
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Generic Error) " + getMessage();
    }

    public static final String SOCKET_DISABLED = "Socket disabled",
            SETTINGS_NOT_SAVED = "Settings not saved",
            NO_SESSION = "no_session";
}
