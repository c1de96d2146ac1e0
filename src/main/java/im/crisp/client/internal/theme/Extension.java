/*
 * Two feature extensions, each identified by a URN string. An extension is parcelled by writing
 * that string and rebuilt by looking it up again in fromValue. fromValue scans values() and
 * returns null for any string it does not know, so createFromParcel can also return null. toString
 * gives display names such as "De-branding" instead of the constant name.
 */
package im.crisp.client.internal.theme;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public enum Extension implements Parcelable {

    CUSTOMIZATION("urn:crisp.im:customization:0"),
    DEBRANDING("urn:crisp.im:debranding:0");

    private final String value;

    Extension(@NonNull final String pValue) {
        value = pValue;
    }

    public final @NonNull
    String getValue() {
        return value;
    }

    public static @Nullable Extension fromValue(@NonNull final String pValue) {
        for (final Extension extension : values()) {
            if (extension.getValue().equals(pValue)) {
                return extension;
            }
        }
        return null;
    }

    @NonNull
    @Override
    public String toString() {
        switch (this) {
            case CUSTOMIZATION:
                return "Customization";
            case DEBRANDING:
                return "De-branding";
            default:
                // Reached only for a constant without its own case above; it falls back to the URN
                // string.
                return this.getValue();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        // Only value is written, so createFromParcel has to read back exactly one string to stay
        // in step with this.
        parcel.writeString(this.value);
    }

    public static final Creator<Extension> CREATOR = new Creator<Extension>() {

        @Override
        public Extension createFromParcel(final Parcel pIn) {
            return Extension.fromValue(pIn.readString());
        }

        @Override
        public Extension[] newArray(int size) {
            return new Extension[size];
        }
    };
}
