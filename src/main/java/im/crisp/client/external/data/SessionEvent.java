package im.crisp.client.external.data;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Class representing a session event
 */
public final class SessionEvent {
    /**
     * Serialized names are lowercase, so JSON carries "red" rather than the constant name.
     */
    public enum Color {
        @SerializedName("black")
        BLACK,
        @SerializedName("blue")
        BLUE,
        @SerializedName("brown")
        BROWN,
        @SerializedName("green")
        GREEN,
        @SerializedName("grey")
        GREY,
        @SerializedName("orange")
        ORANGE,
        @SerializedName("pink")
        PINK,
        @SerializedName("purple")
        PURPLE,
        @SerializedName("red")
        RED,
        @SerializedName("yellow")
        YELLOW
    }

    /**
     * Event data
     */
    @SerializedName("data")
    private final JsonObject data = new JsonObject();

    /**
     * Event text
     */
    @SerializedName("text")
    private final String text;

    /**
     * Event text color
     */
    @SerializedName("color")
    private final Color color;

    /**
     * Instance constructor
     *
     * @param name   Event text
     * @param pColor Event text color
     */
    public SessionEvent(@NonNull final String name,
            @NonNull final Color pColor) {
        // The name parameter is stored as the event text, serialized under "text".
        this.text = name;
        this.color = pColor;
    }

    /**
     * Sets boolean variable to value for event.
     *
     * @param key   Variable name.
     * @param value Variable value.
     */
    public void setBool(@NonNull final String key, boolean value) {
        // Setting an existing key again replaces its earlier value, whatever its type.
        data.addProperty(key, value);
    }

    /**
     * Sets int variable to value for event.
     *
     * @param key   Variable name.
     * @param value Variable value.
     */
    public void setInt(@NonNull final String key, int value) {
        data.addProperty(key, value);
    }

    /**
     * Sets string variable to value for event.
     *
     * @param key   Variable name.
     * @param value Variable value.
     */
    public void setString(@NonNull final String key, String value) {
        // A null value is stored as JSON null rather than removing the key.
        data.addProperty(key, value);
    }

    @NonNull
    @Override
    public String toString() {
        // Debug-only representation; it is not the JSON that Gson produces from the annotations.
        return "{" +
                "color: " + color +
                ", text: " + text +
                ", data: " + data +
                '}';
    }
}
