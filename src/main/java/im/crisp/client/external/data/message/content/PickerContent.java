package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

import java.util.List;

/**
 * Represents a picker content.
 */
public final class PickerContent extends Content {
    /**
     * The picker identifier.
     */
    @SerializedName("id")
    @NonNull
    private final String id;

    /**
     * The picker text.
     */
    @SerializedName("text")
    @NonNull
    private final String text;

    /**
     * The picker choices.
     */
    @SerializedName("choices")
    @NonNull
    private final List<Choice> choices;

    /**
     * Whether the picker is required to be filled.
     */
    @SerializedName("required")
    private final boolean required;

    /**
     * Creates an instance of the {@link PickerContent}.
     * @param builder The builder.
     */
    private PickerContent(@NonNull final Builder builder) {
        // The choices list is taken by reference from the builder, so the picker, its builder and
        // the original caller's list are all the same instance.
        this.id = builder.id;
        this.text = builder.text;
        this.choices = builder.choices;
        this.required = builder.required;
    }

    /**
     * Retrieves the picker identifier.
     * @return The picker identifier.
     */
    @NonNull
    public String getId() {
        return this.id;
    }

    /**
     * Retrieves the picker text.
     * @return The picker text.
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    /**
     * Retrieves the picker choices.
     * @return The picker choices.
     */
    @NonNull
    public List<Choice> getChoices() {
        // Returns the live list; adding or removing elements changes this picker's choices.
        return this.choices;
    }

    /**
     * Retrieves whether the picker is required to be filled.
     * @return whether the picker is required to be filled.
     */
    public boolean isRequired() {
        return this.required;
    }

    @NonNull
    @Override
    public String toString() {
        // Choices are printed through List.toString(), which calls Choice.toString() on each
        // element.
        return "[" + Message.Type.PICKER + ", {id: \"" + this.id + "\", text: \"" + this.text + "\", choices: " + this.choices + ", required: " + this.required + "}]";
    }

    /**
     * Represents a picker answer choice.
     */
    public final static class Choice {
        /**
         * The choice value.
         */
        @SerializedName("value")
        @NonNull
        private final String value;

        /**
         * The choice label.
         */
        @SerializedName("label")
        @NonNull
        private final String label;

        /**
         * Whether the choice is selected.
         */
        @SerializedName("selected")
        private boolean selected;

        /**
         * The choice icon.
         */
        @SerializedName("icon")
        @Nullable
        private final String icon;

        /**
         * The choice action.
         */
        @SerializedName("action")
        @Nullable
        private final Action action;

        /**
         * Creates an instance of {@link Choice}.
         * @param builder The builder.
         */
        private Choice(@NonNull final Builder builder) {
            // selected is the only field that is not final; the class exposes no setter for it, so
            // after construction only deserialization or reflection can change it.
            this.value = builder.value;
            this.label = builder.label;
            this.selected = builder.selected;
            this.icon = builder.icon;
            this.action = builder.action;
        }

        /**
         * Retrieves the choice value.
         * @return The choice value.
         */
        @NonNull
        public String getValue() {
            return this.value;
        }

        /**
         * Retrieves the choice label.
         * @return The choice label.
         */
        @NonNull
        public String getLabel() {
            return this.label;
        }

        /**
         * Retrieves whether the choice is selected.
         * @return whether the choice is selected.
         */
        public boolean isSelected() {
            return this.selected;
        }

        /**
         * Retrieves the choice icon.
         * @return The choice icon, or null if it is missing or empty.
         */
        @Nullable
        public String getIcon() {
            // An empty icon string is treated like a missing one, so callers only ever get null or
            // a non-empty value. For example, an icon of "" returns null.
            return this.icon == null || this.icon.isEmpty() ? null : this.icon;
        }

        /**
         * Retrieves the choice action.
         * @return The choice action.
         */
        @Nullable
        public Action getAction() {
            return this.action;
        }

        @NonNull
        @Override
        public String toString() {
            // Unlike getIcon(), this prints an empty icon as icon: "" because it only checks for
            // null. The icon and action parts are left out when they are null.
            return "{value: \"" + this.value + "\", label: \"" + this.label + "\", selected: " + this.selected + (this.icon != null ? ", icon: \"" + this.icon + '"' : "") + (this.action != null ? ", action: " + this.action : "") + '}';
        }

        /**
         * Represents an action of a choice.
         */
        public final static class Action {
            /**
             * The action type.
             */
            @SerializedName("type")
            @NonNull
            private final Type type;

            /**
             * The action target.
             */
            @SerializedName("target")
            @NonNull
            private final String target;

            /**
             * Creates an instance of {@link Action}.
             * @param pType the action type.
             * @param pTarget the action target value.
             */
            public Action(@NonNull final Type pType, @NonNull final String pTarget) {
                // Type is serialized as "frame" or "link" through the @SerializedName annotations
                // on the enum constants, while toString() prints the Java name, such as FRAME.
                this.type = pType;
                this.target = pTarget;
            }

            /**
             * Retrieves the action type.
             * @return The action type.
             */
            @NonNull
            public Type getType() {
                return this.type;
            }

            /**
             * Retrieves the action target value.
             * @return The action target value.
             */
            @NonNull
            public String getTarget() {
                return this.target;
            }

            @NonNull
            @Override
            public String toString() {
                // this.type is printed through the enum's name(), not its serialized form, so the
                // output shows FRAME rather than frame.
                return "{type: \"" + this.type + "\", target: \"" + this.target + "\"}";
            }

            /**
             * Represents a picker answer choice action type.
             */
            public enum Type {
                /**
                 * A frame action.
                 */
                @SerializedName("frame")
                FRAME,

                /**
                 * A link action.
                 */
                @SerializedName("link")
                LINK
            }
        }

        /**
         * Represents a picker choice builder.
         */
        public final static class Builder {
            /**
             * The choice value.
             */
            @NonNull
            private final String value;

            /**
             * The choice label.
             */
            @NonNull
            private final String label;

            /**
             * Whether the choice is selected.
             */
            private boolean selected;

            /**
             * The choice icon.
             */
            @Nullable
            private String icon;

            /**
             * The choice action.
             */
            @Nullable
            private Action action;

            /**
             * Creates a new instance of the {@link Choice} builder.
             * @param pValue the choice value.
             * @param pLabel the choice label.
             */
            public Builder(@NonNull final String pValue, @NonNull final String pLabel) {
                // selected starts as false, and icon and action start as null, unless their
                // setters are called.
                this.value = pValue;
                this.label = pLabel;
            }

            /**
             * Sets whether the choice is selected.
             * @param pSelected whether the choice is selected.
             * @return The builder.
             */
            @SuppressWarnings("UnusedReturnValue")
            public Builder setSelected(final boolean pSelected) {
                this.selected = pSelected;
                return this;
            }

            /**
             * Sets the choice icon.
             * @param pIcon the choice icon.
             * @return The builder.
             */
            @SuppressWarnings("UnusedReturnValue")
            public Builder setIcon(@Nullable final String pIcon) {
                this.icon = pIcon;
                return this;
            }

            /**
             * Sets the choice action.
             * @param pAction the choice action.
             * @return The builder.
             */
            @SuppressWarnings("UnusedReturnValue")
            public Builder setAction(@Nullable final Action pAction) {
                this.action = pAction;
                return this;
            }

            /**
             * Builds the {@link Choice} instance.
             * @return The new {@link Choice} instance.
             */
            public Choice build() {
                // This captures the builder's current settings. Repeated builds produce separate
                // Choice objects, so toggling selected on one does not affect the others.
                return new Choice(this);
            }
        }
    }

    /**
     * Represents a picker content builder.
     */
    public final static class Builder {
        /**
         * The picker identifier.
         */
        @NonNull
        private final String id;

        /**
         * The picker text.
         */
        @NonNull
        private final String text;

        /**
         * The picker choices.
         */
        @NonNull
        private final List<Choice> choices;

        /**
         * Whether the picker is required to be filled.
         */
        private boolean required;

        /**
         * Creates a new instance of the {@link PickerContent} builder.
         * @param pId the picker identifier
         * @param pText the picker text.
         * @param pChoices the picker choices.
         */
        public Builder(@NonNull final String pId, @NonNull final String pText, @NonNull final List<Choice> pChoices) {
            // The list is stored as is; it is neither copied nor checked for emptiness or
            // duplicates.
            this.id = pId;
            this.text = pText;
            this.choices = pChoices;
        }

        /**
         * Sets whether the picker is required to be filled.
         * @param pRequired whether the picker is required to be filled.
         * @return The builder.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setRequired(final boolean pRequired) {
            this.required = pRequired;
            return this;
        }

        /**
         * Builds the {@link PickerContent} instance.
         * @return The new {@link PickerContent} instance.
         */
        public PickerContent build() {
            return new PickerContent(this);
        }
    }
}
