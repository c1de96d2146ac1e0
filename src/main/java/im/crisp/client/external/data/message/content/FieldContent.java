package im.crisp.client.external.data.message.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.Message;

/**
 * Represents a field content.
 */
public final class FieldContent extends Content {
    /**
     * The field identifier.
     */
    @SerializedName("id")
    @NonNull
    private final String id;

    /**
     * The field text.
     */
    @SerializedName("text")
    @NonNull
    private final String text;

    /**
     * The field explanation.
     */
    @SerializedName("explain")
    @NonNull
    private final String explain;

    /**
     * The field current value.
     */
    @SerializedName("value")
    @Nullable
    private String value;

    /**
     * Whether the field is required to be filled.
     */
    @SerializedName("required")
    private final boolean required;

    /**
     * Creates an instance of the {@link FieldContent}.
     * @param builder The builder.
     */
    private FieldContent(@NonNull final Builder builder) {
        // The value is the only field that is not final, so it can still change after build()
        // through setValue(). All other fields stay fixed once built.
        this.id = builder.id;
        this.text = builder.text;
        this.explain = builder.explain;
        this.value = builder.value;
        this.required = builder.required;
    }

    /**
     * Retrieves the field identifier.
     * @return The field identifier.
     */
    @NonNull
    public String getId() {
        return this.id;
    }

    /**
     * Retrieves the field text.
     * @return The field text.
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    /**
     * Retrieves the field explanation.
     * @return The field explanation.
     */
    @NonNull
    public String getExplain() {
        return this.explain;
    }

    /**
     * Retrieves the field current value.
     * @return The field current value.
     */
    @Nullable
    public String getValue() {
        return this.value;
    }

    /**
     * Updates the field content value.
     * @param pValue the value to set.
     */
    public void setValue(@Nullable final String pValue) {
        // This changes the instance in place, so every holder of this FieldContent sees the new
        // value. Passing null clears it.
        this.value = pValue;
    }

    /**
     * Retrieves whether the field is required to be filled.
     * @return Whether the field is required to be filled.
     */
    public boolean isRequired() {
        return this.required;
    }

    @NonNull
    @Override
    public String toString() {
        // When the value is null, the whole value part is dropped and the quote that closes
        // explain comes from the next segment. The quote placement is therefore tied to that
        // condition and must be kept in step with it.
        return "[" + Message.Type.FIELD + ", {id: \"" + this.id + "\", text: \"" + this.text + "\", explain: \"" + this.explain + (this.value != null ? "\", value: \"" + this.value : "") + "\", required: " + this.required + "}]";
    }

    /**
     * Represents a field content builder.
     */
    public final static class Builder {
        /**
         * The field identifier.
         */
        @NonNull
        private final String id;

        /**
         * The field text.
         */
        @NonNull
        private final String text;

        /**
         * The field explanation.
         */
        @NonNull
        private final String explain;

        /**
         * The field current value.
         */
        @Nullable
        private String value;

        /**
         * Whether the field is required to be filled.
         */
        private boolean required;

        /**
         * Creates a new instance of the {@link FieldContent} builder.
         * @param pId the field identifier.
         * @param pText the field text.
         * @param pExplain the field explanation.
         */
        public Builder(@NonNull final String pId, @NonNull final String pText, @NonNull final String pExplain) {
            // value starts as null and required starts as false unless their setters are called
            // before build().
            this.id = pId;
            this.text = pText;
            this.explain = pExplain;
        }

        /**
         * Sets the field current value.
         * @param pValue the field current value.
         * @return The builder.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setValue(@Nullable final String pValue) {
            this.value = pValue;
            return this;
        }

        /**
         * Sets whether the field is required to be filled.
         * @param pRequired the field required to be filled.
         * @return The builder.
         */
        @SuppressWarnings("UnusedReturnValue")
        public Builder setRequired(final boolean pRequired) {
            this.required = pRequired;
            return this;
        }

        /**
         * Builds the {@link FieldContent} instance.
         * @return The new {@link FieldContent} instance.
         */
        public FieldContent build() {
            // The builder's current value and required flag are captured here; later builder calls
            // do not affect this instance.
            return new FieldContent(this);
        }
    }
}
