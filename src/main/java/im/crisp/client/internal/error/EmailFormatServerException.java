/*
 * A CrispException subtype that uses the same "(Server Error)" label as ServerException but is a
 * separate type, so a catch block can single it out. INVALID_EMAIL_FORMAT is kept here as a
 * message value, and the int constructor makes the message from a number, so 422 becomes "422".
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class EmailFormatServerException extends CrispException {

    public EmailFormatServerException(final String pMsg, final Throwable pCause) {
        super(pMsg, pCause);
    }

    public EmailFormatServerException(final String pMsg) {
        super(pMsg);
    }

    public EmailFormatServerException(final int pCode) {
        super(String.valueOf(pCode));
    }

    public EmailFormatServerException(final Throwable pCause) {
        super(pCause);
    }

    /**
     * @return The {@link Throwable} message prefixed with a label representing the specific exception subclass
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(Server Error) " + getMessage();
    }

    public static final String INVALID_EMAIL_FORMAT = "email:invalid_format";
}
