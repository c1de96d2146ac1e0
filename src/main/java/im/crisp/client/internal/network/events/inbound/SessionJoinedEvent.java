/*
 * Holds the session state the server sends when a visitor joins a chat session, filled by Gson
 * from the @SerializedName fields and then read and updated by the rest of the client. Most
 * identity and alert logic works on the state object inside storage. It combines that state with
 * the SettingsEvent cached in the ChatCache singleton. When no settings are cached, identification
 * is treated as off. Java serialization goes through a single JSON string, so the same Gson
 * mapping defines both the network payload and the serialized form.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.action.InboundAction;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.dto.ConversationState;
import im.crisp.client.internal.dto.SessionStorage;
import im.crisp.client.internal.dto.ResponseMetrics;
import im.crisp.client.internal.dto.SessionContext;
import im.crisp.client.internal.dto.SessionState;
import im.crisp.client.internal.event.ComposeEvent;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.util.MockData;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SessionJoinedEvent extends InboundAction implements Serializable {

    public static final String EVENT_NAME = "session:joined";

    /**
     * Any access modifier works for serialVersionUID; it only has to be static final long.
     */
    static final long serialVersionUID = 1L;

    {
        // Java deserialization does not run this class's instance initializers, which is why
        // readObject assigns the name again.
        name = EVENT_NAME;
    }

    @SuppressWarnings("unused")
    @SerializedName("session_id")
    private String sessionId;

    @SuppressWarnings("unused")
    @SerializedName("session_hash")
    private String sessionHash;

    @SuppressWarnings("unused")
    @SerializedName("last_active")
    private Date lastActive;

    @SuppressWarnings("unused")
    @SerializedName("buster")
    private long buster;

    @SuppressWarnings("unused")
    @SerializedName("initiated")
    private boolean initiated;

    @SuppressWarnings("unused")
    @SerializedName("socket")
    private boolean socket;

    @Nullable
    @SuppressWarnings("unused")
    @SerializedName("email")
    private String email;

    @Nullable
    @SuppressWarnings("unused")
    @SerializedName("phone")
    private String phone;

    @Nullable
    @SuppressWarnings("unused")
    @SerializedName("nickname")
    private String nickname;

    @Nullable
    @SuppressWarnings("unused")
    @SerializedName("avatar")
    private URL avatar;

    @Nullable
    @SuppressWarnings("unused")
    @SerializedName("company")
    private Company company;

    /**
     * Replaced or appended to by updateSegments.
     */
    @SuppressWarnings("unused")
    @SerializedName("segments")
    private List<String> segments;

    /**
     * May be absent from the payload; mergeData creates an empty object on first use.
     */
    @SuppressWarnings("unused")
    @SerializedName("data")
    private JsonObject data;

    @SuppressWarnings("unused")
    @SerializedName("users_available")
    private boolean usersAvailable;

    @SuppressWarnings("unused")
    @SerializedName("last_available")
    private Date lastAvailable;

    @SuppressWarnings("unused")
    @SerializedName("response_metrics")
    private ResponseMetrics responseMetrics;

    @SuppressWarnings("unused")
    @SerializedName("count_operators")
    private int countOperators;

    @SuppressWarnings("unused")
    @SerializedName("active_operators")
    private List<Operator> activeOperators;

    @Nullable
    @SuppressWarnings("unused")
    @SerializedName("status")
    private SessionState status;

    /**
     * Every state accessor below dereferences this directly, so the payload must carry a storage
     * object.
     */
    @NonNull
    @SuppressWarnings("unused")
    @SerializedName("storage")
    private SessionStorage storage;

    /**
     * Backs refreshSync, getPendingMessages, getCompose and the compose reset done for the SHOW
     * scenario.
     */
    @SuppressWarnings("unused")
    @SerializedName("sync")
    private ConversationState sync;

    @SuppressWarnings("unused")
    @SerializedName("context")
    private SessionContext context;

    /**
     * True only when settings are cached, visitor identification is enabled, and the stored state
     * reports a shown reply warning, an invalid email or a required identity. It uses the state's
     * own isIdentityRequired, not the public method of this class that compares the identity
     * intent.
     */
    private boolean isIdentificationPending() {
        ChatCache cache = ChatCache.getInstance();
        SettingsEvent settings = cache.getSettings();
        im.crisp.client.internal.data.SessionState sessionState = this.storage.getState();
        return settings != null &&
                settings.settings.isVisitorIdentifiable() &&
                (sessionState.isWarnReplyShown() || sessionState.isEmailInvalid() || sessionState.isIdentityRequired());
    }

    /**
     * Replaces default field serialization with one Gson JSON string. writeUTF stores the length
     * in two bytes, so JSON over 65535 encoded bytes throws UTFDataFormatException.
     */
    private void writeObject(@NonNull ObjectOutputStream stream) throws IOException {
        stream.writeUTF(GsonProvider.getGson().toJson(this));
    }

    private void readObject(@NonNull ObjectInputStream stream)
            throws IOException, JsonParseException {
        // readObject must fill the instance being deserialized rather than return a new one, so
        // Gson parses a temporary event and each field is copied over. A field added to the class
        // but not copied here is lost after a round trip.
        SessionJoinedEvent event = GsonProvider.getGson().fromJson(stream.readUTF(), SessionJoinedEvent.class);
        name = EVENT_NAME;
        // logLevel is inherited and needs copying like the rest.
        logLevel = event.logLevel;
        sessionId = event.sessionId;
        sessionHash = event.sessionHash;
        lastActive = event.lastActive;
        buster = event.buster;
        initiated = event.initiated;
        socket = event.socket;
        email = event.email;
        phone = event.phone;
        nickname = event.nickname;
        avatar = event.avatar;
        company = event.company;
        segments = event.segments;
        data = event.data;
        usersAvailable = event.usersAvailable;
        lastAvailable = event.lastAvailable;
        responseMetrics = event.responseMetrics;
        countOperators = event.countOperators;
        activeOperators = event.activeOperators;
        status = event.status;
        storage = event.storage;
        sync = event.sync;
        context = event.context;
    }

    @Nullable
    public URL getAvatar() {
        return avatar;
    }

    public void setAvatar(@NonNull URL avatar) {
        this.avatar = avatar;
    }

    public void setCompany(@NonNull Company company) {
        this.company = company;
    }

    public void setNickname(@NonNull String nickname) {
        this.nickname = nickname;
    }

    public void setEmail(@NonNull String email) {
        this.email = email;

        // Besides storing the email, marks the stored state's identity as provided.
        this.getState().markIdentityProvided();
    }

    public void setPhone(@Nullable String phone) {
        this.phone = phone;

        // The identity is marked provided even when phone is null.
        this.getState().markIdentityProvided();
    }

    @NonNull
    public im.crisp.client.internal.data.SessionState getState() {
        return this.storage.getState();
    }

    /**
     * Returns true only when a new alert was created; false means one already existed and nothing
     * changed.
     */
    public boolean createAlertIfMissing() {
        im.crisp.client.internal.data.SessionState sessionState = this.storage.getState();

        if (!sessionState.hasAlert()) {
            sessionState.createAlert();

            return true;
        }

        return false;
    }

    /**
     * Acts only while the stored state is not yet identified, and returns true exactly when
     * identify was called. The first argument to identify is true when the cache holds no operator
     * messages.
     */
    public boolean identifyIfNeeded() {
        im.crisp.client.internal.data.SessionState sessionState = this.storage.getState();

        if (!sessionState.isIdentified()) {
            ChatCache cache = ChatCache.getInstance();
            boolean hasMessages = cache.hasOperatorMessages();
            SettingsEvent settings = cache.getSettings();

            boolean isEnabled = settings != null && settings.settings.isVisitorIdentifiable();
            // Without settings an empty set is used, so the count below is zero and the intent
            // becomes PROVIDED_OR_NOT_REQUIRED.
            AbstractCollection<ChatSettings.VisitorIdentifier> identifiers = settings != null
                    ? settings.settings.getIdentifiers()
                    : EnumSet.noneOf(ChatSettings.VisitorIdentifier.class);
            ChatSettings.VisitorIdentifier[] identifiersArray = new ChatSettings.VisitorIdentifier[identifiers.size()];

            identifiers.toArray(identifiersArray);

            // With both identifiers enabled the visitor picks one
            im.crisp.client.internal.data.SessionState.Intent.Identity identity;
            int identifiersCount = identifiersArray.length;
            // Example: identifiable settings with identifiers {PHONE} give count 1 and
            // identifiersArray[0] == PHONE, so the intent is PHONE. With {EMAIL} the same count
            // leads to EMAIL.
            if (!isEnabled || identifiersCount == 0) {
                identity = im.crisp.client.internal.data.SessionState.Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
            } else if (identifiersCount == 2) {
                identity = im.crisp.client.internal.data.SessionState.Intent.Identity.UNDECIDED;
            } else if (identifiersArray[0] == ChatSettings.VisitorIdentifier.PHONE) {
                identity = im.crisp.client.internal.data.SessionState.Intent.Identity.PHONE;
            } else {
                identity = im.crisp.client.internal.data.SessionState.Intent.Identity.EMAIL;
            }

            sessionState.identify(!hasMessages, isEnabled, identity);

            return true;
        }

        return false;
    }

    public boolean isWarnReplyShown() {
        return this.storage.getState().isWarnReplyShown();
    }

    public boolean isEmailInvalid() {
        return this.storage.getState().isEmailInvalid();
    }

    public void markEmailInvalid() {
        this.storage.getState().markEmailInvalid();
    }

    /**
     * Compares the identity intent, so UNDECIDED, PHONE and EMAIL all count as required.
     */
    public boolean isIdentityRequired() {
        return this.storage.getState().getIdentity() != im.crisp.client.internal.data.SessionState.Intent.Identity.PROVIDED_OR_NOT_REQUIRED;
    }

    /**
     * Needs cached settings that require identification as well as a pending identification. The
     * null check on settings repeats inside isIdentificationPending, which reads the cache again.
     */
    public boolean shouldRequireVerification() {
        ChatCache cache = ChatCache.getInstance();
        SettingsEvent settings = cache.getSettings();
        return settings != null &&
                settings.settings.requiresIdentification() &&
                this.isIdentificationPending();
    }

    /**
     * Shallow merge: each top-level key of otherData replaces the same key here, and nested
     * objects are not combined. Example: {a:1, b:{x:1}} merged with {b:{y:2}} gives {a:1,
     * b:{y:2}}.
     */
    public void mergeData(@NonNull JsonObject otherData) {
        if (this.data == null) {
            this.data = new JsonObject();
        }

        Set<Map.Entry<String, JsonElement>> newData = otherData.entrySet();

        for (Map.Entry<String, JsonElement> entry : newData) {
            this.data.add(entry.getKey(), entry.getValue());
        }
    }

    /**
     * With overwrite, the given list reference is kept as is. Otherwise the entries are appended
     * to the current list, and duplicates are kept.
     */
    public void updateSegments(@NonNull List<String> newSegments, boolean overwrite) {
        if (overwrite) {
            segments = newSegments;
        } else {
            segments.addAll(newSegments);
        }
    }

    public List<ChatMessage> getMessages() {
        return this.storage.getMessages();
    }

    public void refreshSync() {
        this.sync.prepareMessages();
    }

    public List<ChatMessage> getPendingMessages() {
        return this.sync.getMessages();
    }

    @NonNull
    public ComposeEvent getCompose() {
        return this.sync.getCompose();
    }

    public long getBuster() {
        return this.buster;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    public List<Operator> getActiveOperators() {
        return this.activeOperators;
    }

    @Nullable
    public Operator getLatestOperator() {
        if (this.activeOperators == null || this.activeOperators.isEmpty()) {
            return null;
        }

        // Sorts a copy so activeOperators keeps its own order.
        List<Operator> operators = new ArrayList<>(this.activeOperators);
        // Descending by timestamp, so index 0 is the most recent. Example: timestamps 100, 300,
        // 200 sort to 300, 200, 100, and the operator at 300 is returned. Each operator needs a
        // non-null timestamp.
        Collections.sort(operators, (o1, o2) -> Long.compare(o2.getTimestamp().getTime(), o1.getTimestamp().getTime()));

        return operators.get(0);
    }

    public int getCountOperators() {
        return countOperators;
    }

    public Date getLastAvailable() {
        return this.lastAvailable;
    }

    public void setLastAvailable(@NonNull Date lastAvailable) {
        this.lastAvailable = lastAvailable;
    }

    public ResponseMetrics getResponseMetrics() {
        return this.responseMetrics;
    }

    public String getSessionHash() {
        return this.sessionHash;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    @Nullable
    public SessionState getStatus() {
        return this.status;
    }

    public boolean isUsersAvailable() {
        return this.usersAvailable;
    }

    public void setUsersAvailable(boolean value) {
        this.usersAvailable = value;
    }

    /**
     * Only SHOW resets the compose state. The scenario is then applied to storage with the first
     * entry of activeOperators, taken in list order rather than latest by timestamp, or null when
     * there are none.
     */
    public void applyStatusChange(@NonNull MockData.Scenario type) {
        switch (type) {
            case SHOW:
                this.sync.resetCompose();
                break;
        }

        Operator firstActiveOperator = null;
        if (this.activeOperators != null && !this.activeOperators.isEmpty()) {
            firstActiveOperator = this.activeOperators.get(0);
        }

        this.storage.applyScenario(type, firstActiveOperator);
    }

}
