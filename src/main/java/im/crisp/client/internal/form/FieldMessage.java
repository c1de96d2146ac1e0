package im.crisp.client.internal.form;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;

/**
 * Implements an input field
 */
public final class FieldMessage extends MessageContent {

    /**
     * Field unique id
     */
    @SerializedName("id")
    private String fieldId;

    /**
     * Field label
     */
    @SerializedName("text")
    private String text;

    /**
     * Field explanation
     */
    @SerializedName("explain")
    private String explain;

    /**
     * Value of the field
     */
    @SerializedName("value")
    @Nullable
    private String value;

    /**
     * Whether the field is required or not
     */
    @SerializedName("required")
    private boolean required;

    /**
     * User value error
     */
    @SerializedName("excerpt")
    @Nullable
    private transient String excerpt;

    /**
     * Converts external data to internal model
     *
     * @param fieldContent External data
     * @return Field
     */
    @NonNull
    public static FieldMessage fromExternal(@NonNull FieldContent fieldContent) {
        // Built with the default constructor, then filled field by field. excerpt starts as null.
        FieldMessage field = new FieldMessage();

        field.fieldId = fieldContent.getId();
        field.text = fieldContent.getText();
        field.explain = fieldContent.getExplain();
        field.value = fieldContent.getValue();
        field.required = fieldContent.isRequired();
        return field;
    }

    /**
     * Gets the explanation of the field
     *
     * @return Explanation
     */
    @NonNull
    public String getExplain() {
        return this.explain;
    }

    /**
     * Gets the label of the field
     *
     * @return Label
     */
    @NonNull
    public String getText() {
        return this.text;
    }

    /**
     * Gets field value
     *
     * @return Value of the field or null if not yet set
     */
    @Nullable
    public String getValue() {
        return this.value;
    }

    public void setValue(@Nullable String value) {
        this.value = value;
    }

    /**
     * Gets user value error message
     *
     * @return Error message
     */
    @NonNull
    public String getExcerpt() {
        if (this.excerpt != null)
            return this.excerpt;
        // A missing error message is returned as an empty string, so callers can show it without a
        // null check.
        return "";
    }

    /**
     * Sets the user value error message (can be null to dismiss error)
     *
     * @param excerpt Error message
     */
    public void setExcerpt(@Nullable String excerpt) {
        this.excerpt = excerpt;
    }

    @Override
    public boolean isInvalid() {
        // Only a null value makes a required field invalid. An empty string still counts as filled
        // in.
        return required && value == null;
    }

    @Override
    @NonNull
    public Content toContent() {
        // excerpt is not part of the external content. Only the id, label, explanation, value and
        // required flag go out.
        return new FieldContent.Builder(fieldId, text, explain)
                .setValue(value)
                .setRequired(required)
                .build();
    }

    /**
     * Only the error message is carried over, so a refreshed field keeps its displayed error while
     * its value comes from the newer data. Other content types are ignored.
     */
    @Override
    public void mergeFrom(@NonNull MessageContent content) {
        if (!(content instanceof FieldMessage)) return;

        FieldMessage fieldMessage = (FieldMessage) content;

        this.excerpt = fieldMessage.excerpt;
    }

}
