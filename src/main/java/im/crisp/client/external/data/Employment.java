package im.crisp.client.external.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing employment information
 */
public final class Employment {
    /**
     * Title
     */
    @SerializedName("title")
    public String title;

    /**
     * Role
     */
    @SerializedName("role")
    public String role;

    /**
     * Instance constructor
     *
     * @param title Title
     * @param role  Role
     */
    public Employment(@Nullable final String title, @Nullable final String role) {
        // Either value may be null; fields are public and can be changed after construction.
        this.title = title;
        this.role = role;
    }
}
