/*
 * A CrispException subtype whose getLocalizedMessage adds the "(Server Error)" label. Besides the
 * message and cause constructors, the int constructor uses a numeric code as the whole message, so
 * 500 becomes "500". INVALID_SESSION and DECODING_IMAGE are message values kept with the type.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class ServerException extends CrispException {

    public ServerException(final String pMsg, final Throwable pCause) {
        super(pMsg, pCause);
    }

    public ServerException(final String pMsg) {
        super(pMsg);
    }

    public ServerException(final int pCode) {
        super(String.valueOf(pCode));
    }

    public ServerException(final Throwable pCause) {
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

    public static final String INVALID_SESSION = "invalid_session",
            DECODING_IMAGE = "decoding_image";
}
