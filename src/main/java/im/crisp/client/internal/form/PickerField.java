/*
 * Models a chat picker question: a prompt text, an ordered list of choices and a required flag.
 * Fields come from external picker content, from cached chat settings (visitor contact methods),
 * or from fixed or localized prompts for notifications, rating, a game and support. Each choice
 * holds its own selection flag; the select methods match choices by value, and isInvalid reads
 * those flags when the field is required. toContent and the nested conversion helpers map choices
 * and their optional actions back to the external picker types. The Gson names map JSON keys, and
 * excerpt is transient, so Gson leaves it out by default.
 */
package im.crisp.client.internal.form;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.PickerContent.Choice;
import im.crisp.client.external.data.message.content.PickerContent.Choice.Action;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatSettings.VisitorIdentifier;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.ThemeResources;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A picker form field whose selection state lives inside its choices rather than in the field
 * itself.
 */
public final class  PickerField extends MessageContent {
    /**
     * Never null after construction, because the constructor replaces a null id with a generated
     * one.
     */
    @SerializedName("id")
    private String pickerId;

    @SerializedName("text")
    private String text;

    /**
     * List order is the display order, and choices are told apart by value alone (see
     * PickerChoice.equals).
     */
    @SerializedName("choices")
    @NonNull
    private List<PickerChoice> choices;

    /**
     * When true, isInvalid reports the field as invalid until at least one choice is selected.
     */
    @SerializedName("required")
    private boolean required;

    /**
     * Not serialized because it is transient; it is set only through setExcerpt or copied by
     * mergeFrom.
     */
    @SerializedName("excerpt")
    private transient String excerpt;

    private static final String EMAIL_ICON = "\uD83D\uDCE8";

    private static final String PHONE_ICON = "☎\uFE0F";

    private static final String GET_BACK_QUESTION = "Just in case you leave or we reply later:\n" +
            "how do you want us to get back to you?";

    /**
     * Public so callers can compare a picked value against it.
     */
    public static final String PICK_OK = "ok";

    public static final String PICK_NO_THANKS = "nothanks";

    private static final String RATE_ICON = "\u2B50";

    private static final String GAME_ICON = "\uD83D\uDD79";

    /**
     * A null id becomes "field_" followed by a random UUID string, so each locally built picker
     * gets a distinct id.
     */
    private PickerField(@Nullable String pickerId, @NonNull String text,
                        @NonNull List<PickerChoice> choices, boolean required) {
        if (pickerId == null) {
            pickerId = "field_" + UUID.randomUUID();
        }

        this.pickerId = pickerId;
        this.text = text;
        this.choices = choices;
        this.required = required;
    }

    /**
     * Used by the local factory methods, which never carry an id of their own and so always get a
     * generated one.
     */
    private PickerField(@NonNull String text, @NonNull List<PickerChoice> choices,
                        boolean required) {
        this(null, text, choices, required);
    }

    /**
     * Keeps the external id. Choice actions whose type cannot be mapped are dropped during
     * conversion.
     */
    @NonNull
    public static PickerField fromExternal(@NonNull PickerContent content) {
        return new PickerField(content.getId(), content.getText(),
                PickerChoice.fromExternalList(content.getChoices()), content.isRequired());
    }

    /**
     * Returns null when no settings are cached or the visitor is not identifiable. Only EMAIL and
     * PHONE identifiers become choices, and other kinds are skipped. The choice that matches
     * userIdentity starts selected; for example, with identifiers [EMAIL, PHONE] and identity
     * PHONE, two choices result and only the phone one is selected.
     */
    @Nullable
    public static PickerField fromSettings(@NonNull SessionState.Intent.Identity userIdentity) {
        SettingsEvent settingsEvent = ChatCache.getInstance().getSettings();

        if (settingsEvent == null || !settingsEvent.settings.isVisitorIdentifiable()) {
            return null;
        }

        // The identifier count only sizes the list up front; the list can end up shorter when
        // identifiers are skipped.
        AbstractCollection<VisitorIdentifier> availableIdentifiers = settingsEvent.settings.getIdentifiers();
        List<PickerField.PickerChoice> choices = new ArrayList<>(availableIdentifiers.size());
        for (VisitorIdentifier identifier : availableIdentifiers) {
            switch (identifier) {
            case EMAIL:
                choices.add(new PickerChoice(identifier.getValue(), identifier.getLabel(),
                        EMAIL_ICON, userIdentity == SessionState.Intent.Identity.EMAIL));
                break;
            case PHONE:
                choices.add(new PickerChoice(identifier.getValue(), identifier.getLabel(),
                        PHONE_ICON, userIdentity == SessionState.Intent.Identity.PHONE));
                break;
            default:
                break;
            }
        }

        // The field is required exactly when the settings demand identification.
        return new PickerField(GET_BACK_QUESTION, choices, settingsEvent.settings.requiresIdentification());
    }

    /**
     * Joins the main and ask strings with a newline, and offers the PICK_OK and PICK_NO_THANKS
     * values with no choice preselected.
     */
    @NonNull
    public static PickerField createNotificationAsk(@NonNull Context context) {
        String text = context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_main) + '\n' +
                context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_ask);

        String pickOkLabel = context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok);
        String pickNoThanksLabel = context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks);

        // Arrays.asList returns a fixed-size list, which works here because selection only flips
        // flags on existing choices.
        return new PickerField(text, Arrays.asList(
                new PickerField.PickerChoice(PICK_OK, pickOkLabel, null, false),
                new PickerField.PickerChoice(PICK_NO_THANKS, pickNoThanksLabel, null, false)
        ), false);
    }

    /**
     * Choice values come from Feedback.getPickValue, so picks can be mapped back to RATE or
     * IGNORE; only the rate choice has an icon.
     */
    @NonNull
    public static PickerField createRatePicker(@NonNull Context context) {
        String text = ThemeResources.ThemeStrings.getFeedbackMainText(context) + '\n' +
                ThemeResources.ThemeStrings.getFeedbackAskText(context);

        String pickRateLabel = ThemeResources.ThemeStrings.getFeedbackPickRate(context);
        String pickIgnoreLabel = ThemeResources.ThemeStrings.getFeedbackPickIgnore(context);

        return new PickerField(text, Arrays.asList(
                new PickerField.PickerChoice(SessionState.Intent.Feedback.getPickValue(SessionState.Intent.Feedback.RATE),
                        pickRateLabel, RATE_ICON, false),
                new PickerField.PickerChoice(SessionState.Intent.Feedback.getPickValue(SessionState.Intent.Feedback.IGNORE),
                        pickIgnoreLabel, null, false)
        ), false);
    }

    /**
     * Choice values come from Game.getPickValue for POSSIBLE and ALREADY_PLAYED_OR_DECLINED; only
     * the yes choice has an icon.
     */
    @NonNull
    public static PickerField createGamePicker(@NonNull Context context) {
         String text = ThemeResources.ThemeStrings.getGameMainText(context) + '\n' +
                ThemeResources.ThemeStrings.getGameAskText(context);

        String pickYesLabel = ThemeResources.ThemeStrings.getGamePickYes(context);
        String pickNoLabel = ThemeResources.ThemeStrings.getGamePickNo(context);

        return new PickerField(text, Arrays.asList(
                new PickerField.PickerChoice(SessionState.Intent.Game.getPickValue(SessionState.Intent.Game.POSSIBLE),
                        pickYesLabel, GAME_ICON, false),
                new PickerField.PickerChoice(SessionState.Intent.Game.getPickValue(SessionState.Intent.Game.ALREADY_PLAYED_OR_DECLINED),
                        pickNoLabel, null, false)
        ), false);
    }

    /**
     * Uses fixed English text with three choices, and "sales" starts selected.
     */
    @NonNull
    public static PickerField createSupportPicker() {
        return new PickerField("Hi, what are you looking for?", Arrays.asList(
                new PickerField.PickerChoice("sales", "Sales", null, true),
                new PickerField.PickerChoice("accounting", "Accounting", null, false),
                new PickerField.PickerChoice("support", "Support", null, false)
        ), false);

    }

    public String getText() {
        return text;
    }

    @NonNull
    public List<PickerChoice> getChoices() {
        return choices;
    }

    /**
     * Matching goes through equals, which compares values, so an option with the same value taken
     * from another field also counts.
     */
    public boolean isChoiceSelected(@NonNull PickerChoice option) {
        for (PickerChoice choice : choices) {
            if (choice.equals(option) && choice.isSelected()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Selects every choice equal to the option and clears all the others. Passing null clears all
     * choices, because equals(null) is false.
     */
    public void selectChoice(@Nullable PickerChoice option) {
        for (PickerChoice choice : choices) {
            choice.setSelected(choice.equals(option));
        }
    }

    /**
     * Compares each choice value with the identifier value string, so it works only for choices
     * built with identifier values, as fromSettings builds them.
     */
    public void selectByContactType(@NonNull VisitorIdentifier contactType) {
        for (PickerChoice choice : choices) {
            choice.setSelected(choice.getValue().equals(contactType.getValue()));
        }
    }

    /**
     * Never returns null: an unset excerpt is returned as an empty string.
     */
    @NonNull
    public String getExcerpt() {
        if (excerpt != null) {
            return excerpt;
        }

        return "";
    }

    public void setExcerpt(@Nullable String excerpt) {
        this.excerpt = excerpt;
    }

    /**
     * A field that is not required is always valid. A required field with no choices, or with none
     * selected, is invalid.
     */
    @Override
    public boolean isInvalid() {
        boolean isInvalid = false;

        if (required) {
            isInvalid = true;

            for (PickerChoice choice : choices) {
                if (choice.isSelected()) {
                    isInvalid = false;
                    break;
                }
            }
        }

        return isInvalid;
    }

    @Override
    @NonNull
    public Content toContent() {
        // The current selection flags are written into the external choices, so the result
        // reflects the latest selection.
        return new PickerContent.Builder(pickerId, text, PickerChoice.toExternalList(choices))
                .setRequired(required)
                .build();
    }

    /**
     * Other content types are ignored. Only the excerpt is copied, including null, and the id,
     * text, choices and selection stay as they are.
     */
    @Override
    public void mergeFrom(@NonNull MessageContent messageContent) {
        if (!(messageContent instanceof PickerField)) {
            return;
        }

        PickerField pickerField = (PickerField) messageContent;
        excerpt = pickerField.excerpt;
    }

    /**
     * One selectable option, identified by its value string. It also carries a display label, an
     * optional icon and an optional action.
     */
    public static final class PickerChoice {
        @SerializedName("value")
        @NonNull
        private final String value;

        @SerializedName("label")
        @NonNull
        private final String label;

        @SerializedName("icon")
        @Nullable
        private final String icon;

        @SerializedName("action")
        @Nullable
        private final ChoiceAction action;

        /**
         * The only mutable field; the enclosing class changes it through setSelected.
         */
        @SerializedName("selected")
        private boolean selected;

        private PickerChoice(@NonNull String value, @NonNull String label,
                             @Nullable String icon, boolean selected) {
            this(value, label, icon, selected, null);
        }

        private PickerChoice(@NonNull String value, @NonNull String label,
                             @Nullable String icon, boolean selected, @Nullable ChoiceAction action) {
            this.label = label;
            this.selected = selected;
            this.value = value;
            this.icon = icon;
            this.action = action;
        }

        /**
         * Each external choice becomes one PickerChoice in the same order. An action that is null,
         * or whose type cannot be mapped, becomes null.
         */
        @NonNull
        public static List<PickerChoice> fromExternalList(@NonNull List<Choice> externalChoices) {
            List<PickerChoice> choices = new ArrayList<>(externalChoices.size());

            for (Choice externalChoice : externalChoices) {
                choices.add(new PickerChoice(externalChoice.getValue(), externalChoice.getLabel(),
                        externalChoice.getIcon(), externalChoice.isSelected(),
                        ChoiceAction.fromExternal(externalChoice.getAction())));
            }

            return choices;
        }

        @NonNull
        private static List<Choice> toExternalList(@NonNull List<PickerChoice> choices) {
            List<Choice> externalChoices = new ArrayList<>(choices.size());

            for (PickerChoice choice : choices) {
                externalChoices.add(choice.toExternal());
            }

            return externalChoices;
        }

        /**
         * Private, but reachable from PickerField because nested classes share access with their
         * enclosing class.
         */
        private void setSelected(boolean selected) {
            this.selected = selected;
        }

        @NonNull
        public String getValue() {
            return value;
        }

        @NonNull
        public String getLabel() {
            return label;
        }

        /**
         * Treats an empty icon as absent. toExternal still passes the raw icon field through.
         */
        @Nullable
        public String getIcon() {
            if (icon == null || icon.isEmpty()) {
                return null;
            }

            return icon;
        }

        @Nullable
        public ChoiceAction getAction() {
            return action;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * The action is converted only when present, so a choice without an action gives a null
         * external action.
         */
        @NonNull
        public Choice toExternal() {
            Choice.Action externalAction = null;

            if (action != null) {
                externalAction = action.toExternal();
            }

            return new Choice.Builder(value, label)
                    .setIcon(icon)
                    .setAction(externalAction)
                    .setSelected(selected)
                    .build();
        }

        /**
         * Checks identity first, then compares value only; label, icon, action and selection are
         * ignored. For example, two "sales" choices with different labels are equal.
         */
        @Override
        public boolean equals(@Nullable Object otherObject) {
            if (super.equals(otherObject)) {
                return true;
            }

            if (!(otherObject instanceof PickerChoice)) {
                return false;
            }

            PickerChoice otherChoice = (PickerChoice) otherObject;

            return value.equals(otherChoice.getValue());
        }

        /**
         * Optional behaviour attached to a choice: a type (frame or link) and a target string.
         */
        public static final class ChoiceAction {
            @SerializedName("type")
            private ActionType type;

            @SerializedName("target")
            private String target;

            public enum ActionType {
                @SerializedName("frame")
                FRAME,

                @SerializedName("link")
                LINK;

                /**
                 * Maps FRAME and LINK one to one. Any other constant is logged as an error and
                 * null is returned.
                 */
                @Nullable
                public static ActionType fromExternal(@NonNull Action.Type externalType) {
                    try {
                        switch (externalType) {
                        case FRAME:
                            return FRAME;

                        case LINK:
                            return LINK;

                        default:
                            // We have reached an impossible state if we get here
                            throw new EnumConstantNotPresentException(Action.Type.class, externalType.name());
                        }
                    } catch (EnumConstantNotPresentException ex) {
                        Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Expected one of frame or link in Action."
                            + " Received " + ex.constantName() + " instead.");
                    }

                    return null;
                }

                /**
                 * Mirror of fromExternal: an unmapped constant is logged and null is returned.
                 */
                @Nullable
                private Action.Type toExternal() {
                    try {
                        switch (this) {
                        case FRAME:
                            return Action.Type.FRAME;
                        case LINK:
                            return Action.Type.LINK;

                        default:
                            // We have reached an impossible state if we get here
                            throw new EnumConstantNotPresentException(ActionType.class, this.name());
                        }
                    } catch (EnumConstantNotPresentException ex) {
                        Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Expected one of frame or link in Action."
                            + " Received " + ex.constantName() + " instead.");
                    }

                    return null;
                }
            }

            /**
             * A null input gives null. If the type cannot be mapped, the whole action is dropped
             * even when a target is present, so a returned action always has a type.
             */
            @Nullable
            public static ChoiceAction fromExternal(@Nullable Action externalAction) {
                if (externalAction == null) {
                    return null;
                }

                ChoiceAction action = new ChoiceAction();
                action.type = ActionType.fromExternal(externalAction.getType());
                action.target = externalAction.getTarget();

                if (action.type == null) {
                    return null;
                }

                return action;
            }

            @NonNull
            public ActionType getType() {
                return type;
            }

            @NonNull
            public String getTarget() {
                return target;
            }

            /**
             * Returns null when the type cannot be mapped back, so the external choice then
             * carries no action.
             */
            @Nullable
            public Action toExternal() {
                Action.Type externalType = type.toExternal();
                if (externalType == null) {
                    return null;
                }

                return new Action(externalType, target);
            }
        }
    }
}
