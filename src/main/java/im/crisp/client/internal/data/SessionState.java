/*
 * Holds the chat widget's per-session UI state as Gson-mapped fields: alert visibilities, an
 * intent for identity, game and feedback, scroll position, unsent text and the current operator.
 * The nested Alert and Intent objects are created lazily by the first mutator that needs them, so
 * the queries treat a missing object as their default. Identity moves through identify,
 * markIdentityProvided and markEmailInvalid, which set the warn-reply and email-invalid
 * visibilities alongside the intent's identity.
 */
package im.crisp.client.internal.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public final class SessionState {

    @SerializedName("alert")
    @Nullable
    private Alert alert;

    @SerializedName("maximized")
    private boolean maximized;

    /**
     * Under default Gson settings transient fields are skipped, so this flag and showGame are not
     * written out despite their serialized names.
     */
    @SerializedName("isBottomScrollPosition")
    private transient boolean isBottomScroll;

    @SerializedName("intent")
    @Nullable
    private Intent intent;

    @SerializedName("showGame")
    private transient boolean showGame;

    /**
     * Stored as a float but read and written through int accessors.
     */
    @SerializedName("scroll")
    private float scroll;

    @SerializedName("textarea")
    @Nullable
    private String textarea;

    @SerializedName("operator")
    @Nullable
    private ChatUser operator;

    // region Private getters

    @Nullable
    private Intent.Game getGame() {
        // Null when no intent exists; hasGame and isGamePossible build on this.
        return this.intent != null ? this.intent.game : null;
    }

    // endregion

    // region Common methods

    public void createAlert() {
        this.alert = new Alert();
    }

    // endregion

    // region Identity specific

    public void identify(boolean waitReply, boolean shouldIdentify, Intent.Identity identity) {
        // Creates the alert on first use, since the setters below assume it exists.
        if (this.alert == null) {
            this.createAlert();
        }

        // A true shouldIdentify shows the reply warning, because setWarnReply takes a hidden flag;
        // the email-invalid notice is cleared in every case.
        this.alert.setWaitReply(waitReply);
        this.alert.setWarnReply(!shouldIdentify);
        this.alert.setEmailValid(true);
        if (this.intent == null) {
            this.intent = new Intent(identity);
        } else {
            this.intent.identity = identity;
        }

        // Remove previously saved message
        this.setTextarea(null);
    }

    public boolean hasAlert() {
        return this.alert != null;
    }

    /**
     * Checks only that both visibilities have been assigned some value and that an identity
     * exists; identify and markIdentityProvided set all three, while markEmailInvalid sets only
     * the two visibilities.
     */
    public boolean isIdentified() {
        return (this.alert != null && this.alert.warnReply != null)
                && (this.alert.emailInvalid != null)
                && (this.intent != null && this.intent.identity != null);
    }

    // endregion

    // region New messages specific

    public boolean hasNewMessages() {
        return this.alert != null && this.alert.isNewMessagesShown();
    }

    /**
     * Returns true when the alert was just created or the new-messages visibility flipped.
     * Example: with no alert, passing false creates one whose newMessages is already HIDE, so
     * nothing flips, yet the result is true because the state was created.
     */
    public boolean updateNewMessages(boolean newMessages) {
        boolean shouldAlert = false;
        boolean stateCreated = this.alert == null;

        if (stateCreated) {
            this.createAlert();
        }

        if (this.alert.updateNewMessages(newMessages)) {
            shouldAlert = true;
        }

        if (!shouldAlert && !stateCreated) {
            return false;
        }

        return true;
    }

    // endregion

    // region Wait reply specific

    public boolean hasWaitReply() {
        return this.alert != null && this.alert.isWaitReplyShown();
    }

    /**
     * A false argument maps to LOCK rather than HIDE.
     */
    public void setWaitReply(boolean waitReply) {
        if (this.alert == null) {
            this.createAlert();
        }
        this.alert.setWaitReply(waitReply);
    }

    // endregion

    // region Intent specific

    public boolean isIdentityRequired() {
        // With no intent or no identity, getIdentity falls back to PROVIDED_OR_NOT_REQUIRED, so
        // this returns false; UNDECIDED, EMAIL and PHONE return true.
        return getIdentity() != Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
    }

    public boolean isEmailInvalid() {
        return this.alert != null && this.alert.isEmailInvalidShown();
    }

    public boolean isWarnReplyShown() {
        return this.alert != null && this.alert.isWarnReplyShown();
    }

    /**
     * Hides the reply warning and clears the email-invalid notice, then stores
     * PROVIDED_OR_NOT_REQUIRED so isIdentityRequired turns false.
     */
    public void markIdentityProvided() {
        if (this.alert == null) {
            this.createAlert();
        }
        this.alert.setWarnReply(true);
        this.alert.setEmailValid(true);
        if (this.intent == null) {
            this.intent = new Intent(Intent.Identity.PROVIDED_OR_NOT_REQUIRED);
        } else {
            this.intent.identity = Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
        }
    }

    /**
     * Leaves the intent untouched, so the stored identity still decides isIdentityRequired.
     */
    public void markEmailInvalid() {
        if (this.alert == null) {
            this.createAlert();
        }
        this.alert.setWarnReply(true);
        this.alert.setEmailValid(false);
    }

    @NonNull
    public Intent.Identity getIdentity() {
        if (this.intent != null && this.intent.identity != null) {
            return this.intent.identity;
        }
        return Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
    }

    public void setIdentity(@NonNull Intent.Identity identity) {
        if (this.intent == null) {
            this.intent = new Intent(identity);
        } else {
            this.intent.identity = identity;
        }
    }

    public boolean hasGame() {
        return getGame() != null;
    }

    public boolean isGamePossible() {
        return getGame() == Intent.Game.POSSIBLE;
    }

    /**
     * A null game with no intent still creates an Intent whose fields are all null.
     */
    public void setGame(@Nullable Intent.Game game) {
        if (this.intent == null) {
            this.intent = new Intent(game);
        } else {
            this.intent.game = game;
        }
    }

    @Nullable
    public Intent.Feedback getFeedback() {
        return this.intent != null ? this.intent.feedback : null;
    }

    public boolean hasFeedback() {
        return getFeedback() != null;
    }

    public boolean isFeedbackDefault() {
        return getFeedback() == Intent.Feedback.DEFAULT;
    }

    public boolean isFeedbackDefaultOrRate() {
        Intent.Feedback feedback = getFeedback();
        return feedback == Intent.Feedback.DEFAULT || feedback == Intent.Feedback.RATE;
    }

    public boolean isFeedbackSubmitted() {
        return getFeedback() == Intent.Feedback.SUBMITTED;
    }

    public void setFeedback(@NonNull Intent.Feedback feedback) {
        if (this.intent == null) {
            this.intent = new Intent(feedback);
        } else {
            this.intent.feedback = feedback;
        }
    }

    // endregion

    // region Scroll specific

    public int getScroll() {
        // Math.round rounds halves up, so a stored 12.5 reads back as 13; values set through
        // setScroll are already whole.
        return Math.round(this.scroll);
    }

    public void setScroll(int pScroll) {
        this.scroll = pScroll;
    }

    // endregion

    // region Textarea specific

    @Nullable
    public String getTextarea() {
        return this.textarea;
    }

    public void setTextarea(@Nullable String textarea) {
        // Null is stored as an empty string, so once this setter has run the field is never null;
        // identify relies on this to clear the saved text.
        this.textarea = textarea != null ? textarea : "";
    }

    // endregion

    // region Operator specific
    @Nullable
    public ChatUser getOperator() {
        return this.operator;
    }

    public void setOperator(@NonNull ChatUser pOperator) {
        this.operator = pOperator;
    }
    // endregion

    // region Nested classes

    public static final class Alert {

        @SerializedName("email_invalid")
        @Nullable
        private Visibility emailInvalid;

        @SerializedName("warn_reply")
        @Nullable
        private Visibility warnReply;

        /**
         * Starts at HIDE, so a fresh alert reports no new messages; waitReply starts null.
         */
        @SerializedName("new_messages")
        private Visibility newMessages = Visibility.HIDE;

        @SerializedName("wait_reply")
        private Visibility waitReply;

        private Alert() {
        }

        // region New messages specific

        private boolean isNewMessagesShown() {
            return this.newMessages != null && this.newMessages == Visibility.SHOW;
        }

        private boolean updateNewMessages(boolean newMessages) {
            // A null newMessages counts as not shown, so asking for false leaves it null and
            // returns false.
            if (newMessages != (this.newMessages == Visibility.SHOW)) {
                this.newMessages = !newMessages ? Visibility.HIDE : Visibility.SHOW;
                return true;
            } else {
                return false;
            }
        }

        // endregion

        // region Wait reply specific

        private boolean isWaitReplyShown() {
            return this.waitReply != null && this.waitReply == Visibility.SHOW;
        }

        private void setWaitReply(boolean waitReply) {
            this.waitReply = waitReply ? Visibility.SHOW : Visibility.LOCK;
        }

        // endregion

        // region Intent specific

        private void setEmailValid(boolean emailValid) {
            this.emailInvalid = emailValid ? Visibility.HIDE : Visibility.SHOW;
        }

        private boolean isEmailInvalidShown() {
            return this.emailInvalid != null && this.emailInvalid == Visibility.SHOW;
        }

        private void setWarnReply(boolean hidden) {
            this.warnReply = hidden ? Visibility.HIDE : Visibility.SHOW;
        }

        private boolean isWarnReplyShown() {
            return this.warnReply != null && this.warnReply == Visibility.SHOW;
        }

        // endregion

        // region Nested classes

        public enum Visibility {
            /**
             * Gson reads and writes these constants in lowercase.
             */
            @SerializedName("show")
            SHOW,
            @SerializedName("hide")
            HIDE,
            @SerializedName("lock")
            LOCK
        }

        // endregion
    }

    /**
     * Each constructor sets exactly one of identity, game or feedback and leaves the other two
     * null; the SessionState setters fill the rest in place later.
     */
    public static final class Intent {

        @SerializedName("identity")
        @Nullable
        private Identity identity;

        @SerializedName("game")
        @Nullable
        private Game game;

        @SerializedName("feedback")
        @Nullable
        private Feedback feedback;

        private Intent(@NonNull Identity identity) {
            this.identity = identity;
        }

        private Intent(@Nullable Game game) {
            this.game = game;
        }

        private Intent(@NonNull Feedback feedback) {
            this.feedback = feedback;
        }

        // region Nested classes

        public enum Identity {
            /**
             * Identity carries no serialized names, so Gson uses the constant names as they stand.
             */
            UNDECIDED,
            EMAIL,
            PHONE,
            PROVIDED_OR_NOT_REQUIRED
        }

        public enum Game {
            POSSIBLE,
            ALREADY_PLAYED_OR_DECLINED;

            /**
             * POSSIBLE maps to "default"; ALREADY_PLAYED_OR_DECLINED shares the default branch and
             * maps to "false".
             */
            @NonNull
            public static String getPickValue(@NonNull Game game) {
                switch (game) {
                    case POSSIBLE:
                        return "default";
                    case ALREADY_PLAYED_OR_DECLINED:
                    default:
                        return "false";
                }
            }
        }

        public enum Feedback {
            DEFAULT,
            RATE,
            IGNORE,
            SUBMITTED;

            /**
             * RATE, IGNORE and SUBMITTED map to their lowercase names; DEFAULT shares the default
             * branch.
             */
            @NonNull
            public static String getPickValue(@NonNull Feedback feedback) {
                switch (feedback) {
                    case RATE:
                        return "rate";
                    case IGNORE:
                        return "ignore";
                    case SUBMITTED:
                        return "submitted";
                    case DEFAULT:
                    default:
                        return "default";
                }
            }
        }

        // endregion
    }
}
