package im.crisp.client.external.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Class representing geolocation information
 */
public final class Geolocation {
    /**
     * City
     */
    @SerializedName("city")
    public String city;

    /**
     * Country
     */
    @SerializedName("country")
    public String country;

    /**
     * Instance constructor
     *
     * @param city    City
     * @param country Country
     */
    public Geolocation(@Nullable final String city, @Nullable final String country) {
        // Either value may be null; fields are public and can be changed after construction.
        this.city = city;
        this.country = country;
    }
}
