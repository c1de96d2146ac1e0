/*
 * Signals a failure to start the chat and carries a Runnable callback supplied by whoever throws
 * it. Every instance has the fixed message "Error starting chat", so only the cause and the
 * callback differ between instances. A handler fetches the callback through getCallback and
 * decides whether and when to run it.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class InitializationException extends CrispException {

    @NonNull
    private final Runnable callback;

    public InitializationException(final Throwable pCause, @NonNull final Runnable pCallback) {
        super(ERROR_MESSAGE, pCause);
        this.callback = pCallback;
    }

    public InitializationException(@NonNull final Runnable pCallback) {
        super(ERROR_MESSAGE);
        this.callback = pCallback;
    }

    /**
     * @return The {@link Throwable} message prefixed with a label representing the specific exception subclass
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Initialization Error) " + getMessage();
    }

    public final @NonNull Runnable getCallback() {
        return callback;
    }

    private static final String ERROR_MESSAGE = "Error starting chat";
}
