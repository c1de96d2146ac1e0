package im.crisp.client.external.data;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Class representing information about Company
 */
public final class Company {
    /**
     * Company name
     */
    @SerializedName("name")
    public String name;

    /**
     * Website
     */
    @SerializedName("url")
    public URL url;

    /**
     * About
     */
    @SerializedName("description")
    public String description;

    /**
     * Employment
     */
    @SerializedName("employment")
    public Employment employment;

    /**
     * Geolocation
     */
    @SerializedName("geolocation")
    public Geolocation geolocation;

    /**
     * Instance constructor
     *
     * @param name               Company name
     * @param url                Website
     * @param companyDescription About
     * @param employment         Employment
     * @param geolocation        Geolocation
     */
    public Company(@Nullable final String name,
            @Nullable final URL url,
            @Nullable final String companyDescription,
            @Nullable final Employment employment,
            @Nullable final Geolocation geolocation) {
        // Every field may be null; Gson serialization omits null fields by default, so unset parts
        // are left out of the payload.
        this.name = name;
        this.url = url;
        // The parameter is stored under description, which is serialized as the "description" key.
        this.description = companyDescription;
        this.employment = employment;
        this.geolocation = geolocation;
    }
}
