/*
 * Carries the website's chat configuration from the server: contact channels, operators,
 * ChatSettings, plugins and the socket URL, all filled by Gson from the @SerializedName keys. The
 * boolean helpers wrap ChatSettings and fall back to fixed values when settings is absent.
 * SessionJoinedEvent reads this object from ChatCache to drive visitor identification. A
 * ChatboxTheme is held in a transient field that the custom serialization methods also write and
 * restore.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.action.InboundAction;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.theme.ChatboxTheme;
import im.crisp.client.internal.theme.Extension;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.List;

public final class SettingsEvent extends InboundAction implements Serializable {

    public static final String TYPE = "settings";
    /**
     * Shares its text with TYPE but names the JSON key of the settings field.
     */
    public static final String SETTINGS_KEY = "settings";
    public static final String PLUGINS_KEY = "plugins";

    static final long serialVersionUID = 1L;

    {
        // Java deserialization does not run this initializer, so readObject assigns the name
        // again.
        name = TYPE;
    }

    @SuppressWarnings("unused")
    @SerializedName("channels")
    public ContactChannels channels;

    @SuppressWarnings("unused")
    @SerializedName("domain")
    public String domain;

    @SuppressWarnings("unused")
    @SerializedName("mailer")
    public String mailer;

    @SuppressWarnings("unused")
    @SerializedName("online")
    public boolean online;

    @SuppressWarnings("unused")
    @SerializedName("operators")
    public List<Operator> operators;

    @SuppressWarnings("unused")
    @SerializedName(SETTINGS_KEY)
    public ChatSettings settings;

    @SuppressWarnings("unused")
    @SerializedName("trial")
    public boolean trial;

    @SuppressWarnings("unused")
    @SerializedName("website")
    public String website;

    @SuppressWarnings("unused")
    @SerializedName("websiteID")
    @NonNull
    private String websiteId;

    @SuppressWarnings("unused")
    @SerializedName("socketURL")
    @NonNull
    private URL socketUrl;

    @SuppressWarnings("unused")
    @SerializedName(PLUGINS_KEY)
    public JsonObject plugins;

    /**
     * Transient, so it is absent from the JSON payload. writeObject and readObject use
     * GsonProvider.getGsonWithTransient, and readObject copies it back.
     */
    @Nullable
    private transient ChatboxTheme connection;

    private void writeObject(@NonNull ObjectOutputStream stream) throws IOException {
        // The whole event becomes one UTF string, and writeUTF throws UTFDataFormatException past
        // 65535 encoded bytes.
        stream.writeUTF(GsonProvider.getGsonWithTransient().toJson(this));
    }

    private void readObject(@NonNull ObjectInputStream stream)
            throws IOException, JsonParseException {
        // Parses a temporary event and copies each field into this instance. A new field must be
        // added here too or it is lost after a round trip.
        SettingsEvent event = GsonProvider.getGsonWithTransient().fromJson(stream.readUTF(), SettingsEvent.class);
        name = TYPE;
        logLevel = event.logLevel;
        channels = event.channels;
        domain = event.domain;
        mailer = event.mailer;
        online = event.online;
        operators = event.operators;
        settings = event.settings;
        trial = event.trial;
        website = event.website;
        websiteId = event.websiteId;
        socketUrl = event.socketUrl;
        plugins = event.plugins;
        connection = event.connection;
    }

    @NonNull
    public String getDomain() {
        return domain;
    }

    @NonNull
    public String getWebsite() {
        return website;
    }

    @NonNull
    public String getWebsiteId() {
        return websiteId;
    }

    public void setWebsiteId(@NonNull String websiteId) {
        this.websiteId = websiteId;
    }

    @NonNull
    public URL getSocketUrl() {
        return socketUrl;
    }

    public void setSocketUrl(@NonNull URL socketUrl) {
        this.socketUrl = socketUrl;
    }

    public boolean hasPlugin(@NonNull Extension type) {
        // False when the payload had no plugins object; otherwise checks for the key given by the
        // extension's value.
        return plugins != null && plugins.has(type.getValue());
    }

    /**
     * A payload without settings or without "channels" has no helpdesk.
     */
    public boolean isHelpdeskAvailable() {
        // All four conditions must hold: settings present, its helpdesk link flag set, channels
        // present, and channels reporting a helpdesk.
        return settings != null &&
                settings.getHelpdeskLink() &&
                channels != null && channels.hasHelpdesk();
    }

    public boolean isHelpdeskOnly() {
        // settings.getHelpdeskOnly is reached only after isHelpdeskAvailable has confirmed
        // settings is non-null.
        return this.isHelpdeskAvailable() &&
                settings.getHelpdeskOnly();
    }

    public boolean isVisitorComposeEnabled() {
        // Without settings, visitor compose and operator privacy-off default to true, while the
        // wait game, vacation hiding and blocked-locale checks below default to false.
        return settings == null || settings.getVisitorCompose();
    }

    public boolean isOperatorPrivacyOff() {
        return settings == null || settings.isOperatorPrivacyOff();
    }

    public boolean isWaitGameEnabled() {
        return settings != null && settings.getWaitGame();
    }

    public boolean isVacationHidden() {
        return settings != null && settings.getHideVacation();
    }

    public boolean isAllLocalesBlocked() {
        return settings != null && settings.isAllLocalesBlocked();
    }

    public void applyDefaults() {
        // Does nothing when the payload carried no settings.
        if (this.settings != null) {
            this.settings.trimLocalesToLanguages();
        }
    }

    @Nullable
    public ChatboxTheme getChatboxTheme() {
        return connection;
    }

    public void setChatboxTheme(@NonNull ChatboxTheme connection) {
        this.connection = connection;
    }

}
