/*
 * A CrispException subtype whose getLocalizedMessage adds the "(SDK Error)" label.
 * SDK_NOT_CONFIGURED_MESSAGE is built by joining two string literals, which Java folds into a
 * single compile-time constant, and INVALID_WEBSITE_ID is declared in the same statement.
 */
package im.crisp.client.internal.error;

import androidx.annotation.NonNull;

public final class SdkException extends CrispException {

    public SdkException(final String pMsg, final Throwable pCause) {
        super(pMsg, pCause);
    }

    public SdkException(final String pMsg) {
        super(pMsg);
    }

    public SdkException(final Throwable pCause) {
        super(pCause);
    }

    /**
     * @return The {@link Throwable} message prefixed with a label representing the specific exception subclass
     */
    @NonNull
    @Override
    public String getLocalizedMessage() {
        return "(SDK Error) " + getMessage();
    }

    public static final String SDK_NOT_CONFIGURED_MESSAGE =
            "Crisp ChatBox SDK has not been configured yet." +
            " Please make sure to call Crisp.configure(Context ctx, String websiteID) first!",
            INVALID_WEBSITE_ID = "Invalid WebsiteID";
}
