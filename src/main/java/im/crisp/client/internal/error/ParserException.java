package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

/**
 * Raised when response data cannot be parsed; EMPTY_RESPONSE covers an empty body.
 */
public final class ParserException extends CrispException {

    public ParserException(final String pMsg, final Throwable pCause) {
        super(pMsg, pCause);
    }

    public ParserException(final String pMsg) {
        super(pMsg);
    }

    public ParserException(final Throwable pCause) {
        super(pCause);
    }

    /**
     * @return The {@link Throwable} message prefixed with a label representing the specific exception subclass
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Parser Error) " + getMessage();
    }

    /**
     * Compare with getMessage, not getLocalizedMessage, because the latter carries the label
     * prefix.
     */
    public static final String EMPTY_RESPONSE = "Empty response";
}
