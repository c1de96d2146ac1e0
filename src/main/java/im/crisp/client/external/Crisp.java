package im.crisp.client.external;

import android.content.Context;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.buildinfo.BuildConfig;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.drawable.MediaPlayerManager;
import im.crisp.client.internal.drawable.QuoteStripper;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.PurgeRequestEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.AndroidLogger;
import im.crisp.client.internal.util.JsonObjectUtils;
import im.crisp.client.internal.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class Crisp {

    /**
     * Retrieve SDK Version
     *
     * @return SDK Version
     */
    public static String getSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }

//////////////////////////////////////////////////////////
/// Class-based
//////////////////////////////////////////////////////////

    public static final String TAG = "Crisp";

//////////////////////////////////////////////////////////
/// Debug Class & LogLevel
//////////////////////////////////////////////////////////

    @NonNull
    private static Logger.Level logLevel = Logger.Level.WARN;
    @Nullable
    private static Logger defaultLogger = new AndroidLogger();
    @NonNull
    private static final CopyOnWriteArrayList<Logger> loggers = new CopyOnWriteArrayList<>(Collections.singleton(defaultLogger));

    /**
     * Change log level
     *
     * @param pLevel Log level
     */
    public static void setLogLevel(@NonNull Logger.Level pLevel) {
        logLevel = pLevel;
        log(Logger.Level.INFO, TAG, "Log level set to " + pLevel);
    }

    public static void addLogger(@NonNull Logger pLogger) {
        if (loggers.contains(pLogger)) {
            log(Logger.Level.WARN, TAG, "Logger already added, ignoring...");
        } else if (loggers.add(pLogger) && defaultLogger != null) {
            // Removal happens after the add, so the loggers list is never empty in between and
            // concurrent log calls always have at least one target.
            loggers.remove(defaultLogger);
            defaultLogger = null;
            // This message is logged only when the default logger was just replaced; adding a
            // second custom logger logs nothing.
            log(Logger.Level.INFO, TAG, "Logger " + pLogger + " added");
        }
    }

//////////////////////////////////////////////////////////
/// Configure methods
//////////////////////////////////////////////////////////

    /**
     * Initialize the SDK using your Website ID; if it has changed, any waiting calls are cleared.
     *
     * @param pContext   Android application context
     * @param pWebsiteID Crisp Website ID
     */
    public static void configure(@NonNull Context pContext, @NonNull String pWebsiteID) {
        configureWebsite(pContext, pWebsiteID, null, false);
    }

    /**
     * Initialize the SDK using your Website ID; if it has changed, any waiting calls are cleared.
     *
     * @param pContext    Android application context
     * @param pWebsiteID  Crisp Website ID
     * @param pResetToken if set to {@code true} then the token set with {@link #setTokenID(Context, String)} is removed
     */
    public static void configure(@NonNull Context pContext, @NonNull String pWebsiteID, boolean pResetToken) {
        configureWebsite(pContext, pWebsiteID, null, pResetToken);
    }

    /**
     * Initialize the SDK using your Website ID; if it has changed, any waiting calls are cleared.
     *
     * @param pContext    Android application context
     * @param pWebsiteID  Crisp Website ID
     * @param pTokenID    custom token to identify user across sessions
     */
    public static void configure(@NonNull Context pContext, @NonNull String pWebsiteID, @Nullable String pTokenID) {
        // Passing a token always marks the token for setting, so a null pTokenID here removes a
        // stored token.
        configureWebsite(pContext, pWebsiteID, pTokenID, true);
    }

    private static void configureWebsite(@NonNull Context pContext, @NonNull String pWebsiteID, @Nullable String pTokenID, boolean pSetToken) {
        // Once the socket is connected the website and token are fixed; changing them now would
        // not reach the live connection, so the call is dropped.
        if (socketConnected) {
            log(Logger.Level.WARN, TAG, "Crisp.configure called while socket is already connected, ignoring...");
            return;
        }

        // Cache and set website ID
        ChatCache cache = ChatCache.init(pContext.getApplicationContext());
        String cachedWebsiteID = cache.getWebsite();
        // A null cached ID counts as a change, so the very first configure also clears any calls
        // queued before it.
        boolean websiteDiff = cachedWebsiteID == null || !cachedWebsiteID.equals(pWebsiteID);

        // The difference is computed before this call because configure() overwrites the cached
        // website ID.
        cache.configure(pWebsiteID);
        if (pSetToken) {
            cache.setToken(pTokenID);
        }

        // Clear last website session
        if (websiteDiff) {
            // Queued data belonged to the previous website and must not be flushed into the new
            // one's session.
            clearSessionCache();
            log(Logger.Level.INFO, TAG, "Website has changed, any waiting calls has been cleared...");
        }
    }

    /**
     * Set a tokenID that will be used to identify your user across multiple SDK session
     *
     * @param pContext Android application context
     * @param pTokenID leave {@code null} if you want to remove the last token
     */
    public static void setTokenID(@NonNull Context pContext, @Nullable String pTokenID) {
        ChatCache cache = ChatCache.init(pContext.getApplicationContext());
        // A token is only stored once a website exists and before the socket connects; otherwise
        // it is ignored with a warning.
        if (!socketConnected && cache.getWebsite() != null) {
            cache.setToken(pTokenID);
        } else {
            log(Logger.Level.WARN, TAG, "Crisp.setTokenID called before Crisp.configure or while socket is already connected, ignoring...");
        }
    }

    /**
     * Reset your user chat session.
     *
     * @param pContext Android application context
     */
    public static void resetChatSession(@NonNull Context pContext) {
        // A loaded session is not cleared locally; the purge request goes over the event bus and
        // local state is left as is.
        if (sessionLoaded) {
            log(Logger.Level.INFO, TAG, "Session is already loaded, requesting purge from app...");
            ChatEventBus.getInstance().onAction(new PurgeRequestEvent());
        } else {
            resetSession(pContext);
        }
    }

    /**
     * This method is the same as {@link #resetChatSession(Context)} but it will not check if session is loaded,
     * it will just clear any waiting calls and the cached session.
     *
     * @param pContext Android application context
     */
    public static void resetSession(@NonNull Context pContext) {
        // Pending calls are dropped before the cached session, so nothing queued for the old
        // session flushes into the next one.
        clearSessionCache();
        log(Logger.Level.INFO, TAG, "Session reset has been requested, any waiting calls has been cleared...");
        ChatCache.init(pContext.getApplicationContext()).resetSession();
    }

    /**
     * get current session ID of user
     *
     * @param pContext Android application context
     * @return session_id of user or {@code null} if session is not loaded
     */
    @Nullable
    public static String getSessionIdentifier(@NonNull Context pContext) {
        // Even with a cached session, no ID is returned until onSessionLoaded has run for the
        // current connection.
        if (!sessionLoaded) {
            log(Logger.Level.WARN, TAG, "Session is not loaded yet");
            return null;
        }

        SessionJoinedEvent session = ChatCache.init(pContext.getApplicationContext()).getSession();
        return session != null ? session.getSessionId() : null;
    }

//////////////////////////////////////////////////////////
/// Session Data methods
//////////////////////////////////////////////////////////

    @NonNull
    private static final JsonObject pendingSessionData = new JsonObject();

    /**
     * Session data keys must be 1 to 50 characters of letters, digits, underscore or hyphen, e.g.
     * "plan_tier-2"; an empty key or one of 51 characters is rejected.
     */
    private static final Pattern keyPattern = Pattern.compile("^[A-Za-z0-9_\\-]{1,50}$");

    /**
     * Set a session {@code boolean} value for key, this will be displayed in Crisp Dashboard.
     *
     * @param pKey  session key
     * @param pData value {@code boolean}
     */
    public static void setSessionBool(@NonNull String pKey, @SuppressWarnings("SameParameterValue") boolean pData) {
        // Invalid keys are dropped and logged at ERROR; they are never queued.
        if (!isValidKey(pKey)) {
            return;
        }

        if (sessionLoaded) {
            ChatEventBus.getInstance().addSessionFlag(pKey, pData);
        } else {
            // The key and value appear in the message only at DEBUG level, so user data stays out
            // of INFO logs.
            boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data"
                    + (debug ? " {\"" + pKey + "\": " + pData + "}" : "")
                    + "...");
            // Pending data is a single JSON object, so setting the same key twice before load
            // keeps only the last value, whatever its type.
            pendingSessionData.addProperty(pKey, pData);
        }
    }

    /**
     * Set a session {@code integer} value for key, this will be displayed in Crisp Dashboard.
     *
     * @param pKey  session key
     * @param pData value {@code int}
     */
    public static void setSessionInt(@NonNull String pKey, @SuppressWarnings("SameParameterValue") int pData) {
        if (!isValidKey(pKey)) {
            return;
        }

        if (sessionLoaded) {
            ChatEventBus.getInstance().addSessionNumber(pKey, pData);
        } else {
            boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data"
                    + (debug ? " {\"" + pKey + "\": " + pData + "}" : "")
                    + "...");
            pendingSessionData.addProperty(pKey, pData);
        }
    }

    /**
     * Set a session {@code String} value for key, this will be displayed in Crisp Dashboard.
     *
     * @param pKey  session key
     * @param pData value {@code String}
     */
    public static void setSessionString(@NonNull String pKey, @NonNull String pData) {
        if (!isValidKey(pKey)) {
            return;
        }

        if (sessionLoaded) {
            ChatEventBus.getInstance().addSessionString(pKey, pData);
        } else {
            boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data"
                    + (debug ? " {\"" + pKey + "\": \"" + pData + "\"}" : "")
                    + "...");
            pendingSessionData.addProperty(pKey, pData);
        }
    }

//////////////////////////////////////////////////////////
/// Session Segments
//////////////////////////////////////////////////////////

    @NonNull
    private static ArrayList<String> pendingSegments = new ArrayList<>();
    /**
     * Records whether the pending segments must replace the session's segments when flushed,
     * rather than be appended to them.
     */
    private static boolean overwriteSegments = false;

    /**
     * Set a new session segment
     *
     * @param pSegment segment name
     */
    public static void setSessionSegment(@NonNull String pSegment) {
        setSessionSegment(pSegment, false);
    }

    /**
     * Set a new session segment
     *
     * @param pSegment   segment name
     * @param pOverwrite if set to {@code true} then all session segment will be removed before adding {@code pSegment}
     */
    public static void setSessionSegment(@NonNull String pSegment, boolean pOverwrite) {
        setSessionSegments(Collections.singletonList(pSegment), pOverwrite);
    }

    /**
     * Set new session segment(s)
     *
     * @param pSegments segment names
     */
    public static void setSessionSegments(@NonNull List<String> pSegments) {
        setSessionSegments(pSegments, false);
    }

    /**
     * Set new session segment(s)
     *
     * @param pSegments  segment names
     * @param pOverwrite if set to {@code true} then all session segment will be removed before adding {@code pSegments}
     */
    public static void setSessionSegments(@NonNull List<String> pSegments, boolean pOverwrite) {
        // Copied so the caller's list, which may be immutable (e.g. a singletonList), is never
        // modified by sanitizing.
        ArrayList<String> segments = new ArrayList<>(pSegments);
        sanitizeSegments(segments);

        boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (sessionLoaded) {
            // Pending segments are cleared only if the bus accepted them; on failure they stay
            // queued for the next session load.
            if (ChatEventBus.getInstance().setSessionSegments(segments, pOverwrite)) {
                pendingSegments.clear();
                overwriteSegments = false;
            }
        } else if (pOverwrite) {
            // Overwrite replaces, not merges with, anything queued earlier, and the flag is kept
            // for the flush.
            pendingSegments = segments;
            overwriteSegments = true;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, setting session segments" + (debug ? ": " + segments : "") + "...");
        } else {
            // Appending keeps overwriteSegments from an earlier overwrite call, so the flush still
            // replaces with the combined list.
            pendingSegments.addAll(segments);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session segments" + (debug ? ": " + segments : "") + "...");
        }
    }

//////////////////////////////////////////////////////////
/// Session Events
//////////////////////////////////////////////////////////

    @NonNull
    private static final ArrayList<SessionEvent> pendingSessionEvents = new ArrayList<>();

    /**
     * Push a single session event.
     */
    public static void pushSessionEvent(@NonNull SessionEvent pSessionEvent) {
        pushSessionEvents(new ArrayList<>(Collections.singleton(pSessionEvent)));
    }

    /**
     * Push a list of session events.
     */
    public static void pushSessionEvents(@NonNull List<SessionEvent> pSessionEvents) {
        if (sessionLoaded) {
            ChatEventBus.getInstance().sendSessionEvents(pSessionEvents);
        } else {
            // Events are kept in call order and all sent in one batch once the session loads.
            pendingSessionEvents.addAll(pSessionEvents);
            boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session events" + (debug ? ": " + pSessionEvents : "") + "...");
        }
    }

//////////////////////////////////////////////////////////
/// User Info
//////////////////////////////////////////////////////////

    @Nullable
    private static String cachedAvatar;

    /**
     * Set current user avatar using an {@link URL}
     *
     * @return {@code false} if {@code pUrl} isn't a valid {@link URL}
     */
    public static boolean setUserAvatar(@NonNull String pUrl) {
        // Returns false without caching when the string is not a parseable URL; any previously
        // cached avatar is kept.
        URL url = StringUtils.toUrl(pUrl);
        if (url == null) {
            return false;
        }

        boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (sessionLoaded) {
            // On failure the cached value is not touched. During a flush from onSessionLoaded it
            // still holds this URL, so it is retried on the next load.
            if (ChatEventBus.getInstance().setUserAvatar(url)) {
                cachedAvatar = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user avatar" + (debug ? " " + pUrl : "") + ". We'll retry automatically on next session loading or try again later");
            }
        } else {
            // Only the latest value is kept; repeated calls before load overwrite it.
            cachedAvatar = pUrl;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user avatar" + (debug ? " " + pUrl : "") + "...");
        }
        // True means the URL was valid and sent or queued, not that the server accepted it.
        return true;
    }

    @Nullable
    private static Company cachedCompany;

    /**
     * Set current user company
     */
    public static void setUserCompany(@NonNull Company pCompany) {
        boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (sessionLoaded) {
            // Same retry rule as the avatar: a failed send during a flush leaves the cached
            // company for the next load.
            if (ChatEventBus.getInstance().setCompany(pCompany)) {
                cachedCompany = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user company" + (debug ? " " + pCompany : "") + ". We'll retry automatically on next session loading or try again later");
            }
        } else {
            cachedCompany = pCompany;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user company" + (debug ? " " + pCompany : "") + "...");
        }
    }

    @Nullable
    private static String cachedEmail;
    private static String cachedEmailSignature;

    /**
     * Set current user email
     */
    public static boolean setUserEmail(@NonNull String pEmail) {
        return setUserEmail(pEmail, null);
    }

    public static boolean setUserEmail(@NonNull String pEmail, @Nullable String pSignature) {
        boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // The email is checked against the platform email pattern first; invalid input returns
        // false and is never cached.
        if (!StringUtils.isEmail(pEmail)) {
            log(Logger.Level.WARN, TAG, "User email " + (debug ? pEmail + " " : "") + "does not match platform pattern " + Patterns.EMAIL_ADDRESS + ", aborting...");
            return false;
        }

        if (sessionLoaded) {
            if (ChatEventBus.getInstance().submitEmail(pEmail, pSignature)) {
                cachedEmail = null;
                cachedEmailSignature = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user email" + (debug ? " " + pEmail : "") + ". We'll retry automatically on next session loading or try again later");
            }
        } else {
            cachedEmail = pEmail;
            // Email and signature are cached together so the flush sends the same pair; a null
            // signature is kept as null.
            cachedEmailSignature = pSignature;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user email" + (debug ? " " + pEmail : "") + "...");
        }
        return true;
    }

    @Nullable
    private static String cachedNickname;

    /**
     * Set current user nickname
     */
    public static void setUserNickname(@NonNull String pNickname) {
        boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (sessionLoaded) {
            if (ChatEventBus.getInstance().setUserNickname(pNickname)) {
                cachedNickname = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user nickname" + (debug ? " " + pNickname : "") + ". We'll retry automatically on next session loading or try again later");
            }
        } else {
            cachedNickname = pNickname;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user nickname" + (debug ? " " + pNickname : "") + "...");
        }
    }

    @Nullable
    private static String cachedPhone;

    /**
     * Set current user phone
     */
    public static boolean setUserPhone(@NonNull String pPhone) {
        boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // Phone numbers are checked against the platform phone pattern; invalid ones return false
        // and are never cached.
        if (!StringUtils.isPhone(pPhone)) {
            log(Logger.Level.WARN, TAG, "User phone " + (debug ? pPhone + " " : "") + "does not match platform pattern " + Patterns.PHONE + ", aborting...");
            return false;
        }

        if (sessionLoaded) {
            if (ChatEventBus.getInstance().submitPhone(pPhone)) {
                cachedPhone = null;
            } else {
                log(Logger.Level.WARN, TAG, "Failed to set user phone" + (debug ? " " + pPhone : "") + ". We'll retry automatically on next session loading or try again later");
            }
        } else {
            cachedPhone = pPhone;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user phone" + (debug ? " " + pPhone : "") + "...");
        }
        return true;
    }

//////////////////////////////////////////////////////////
/// Notifications (Push)
//////////////////////////////////////////////////////////

    /**
     * Enable or disable notifications for Crisp.
     *
     * @param pContext Android application context
     * @param pEnable  if {@code true} enable notifications, otherwise disable them
     */
    public static void enableNotifications(@NonNull Context pContext, boolean pEnable) {
        ChatCache cache = ChatCache.init(pContext.getApplicationContext());
        // Notification preference can only change after configure and before the socket connects;
        // the warning text covers both cases.
        if (socketConnected || cache.getWebsite() == null) {
            log(Logger.Level.WARN, TAG, "No website has been configured or session is not loaded yet, aborting...");
        } else {
            cache.setNotificationEnabled(pEnable);
        }
    }

    /**
     * Set push token, only sent when the session is loaded
     *
     * @param pContext Android application context
     * @param pToken   push token
     */
    public static void setPushToken(@NonNull Context pContext, @NonNull String pToken) {
        // The token is dropped, not cached, if the session is not loaded yet; callers must call
        // again after load.
        if (sessionLoaded) {
            ChatEventBus.getInstance().sendFcmToken(pContext, pToken);
        }
    }

//////////////////////////////////////////////////////////
/// Send Message
//////////////////////////////////////////////////////////

    @NonNull
    private final static ArrayList<Content> pendingMessages = new ArrayList<>();

    /**
     * Render a local message in current session.
     */
    public static void showMessage(@NonNull Content pContent) {
        boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (sessionLoaded) {
            ChatEventBus.getInstance().sendContentMessages(Collections.singletonList(pContent));
        } else {
            // Local messages are queued in order and shown together once the session loads.
            pendingMessages.add(pContent);
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching local message" + (debug ? " " + pContent : "") + "...");
        }
    }

    private static void flushPendingMessages() {
        // The whole list goes in one call, then it is emptied, unlike session data which is kept
        // on failure.
        ChatEventBus.getInstance().sendContentMessages(pendingMessages);
        pendingMessages.clear();
    }

//////////////////////////////////////////////////////////
/// Events
//////////////////////////////////////////////////////////

    /**
     * Open Helpdesk in the current Chatbox. Requires your website to have an Helpdesk configured.
     *
     * @param pContext Android application context
     */
    public static void searchHelpdesk(@NonNull Context pContext) {
        ChatCache cache = ChatCache.init(pContext.getApplicationContext());
        SettingsEvent settings = cache.getSettings();

        // The helpdesk opens only once website settings are cached; otherwise the request waits
        // for onSettingsLoaded.
        if (settings != null) {
            // Website + settings available (open immediately)
            handleHelpdeskSettings(settings);
        } else {
            // Settings are not loaded yet
            pendingHelpdeskArticle = null;
            helpdeskPending = true;
            String website = cache.getWebsite();
            log(Logger.Level.INFO, TAG, (website != null ? "Website settings are not loaded yet" : "No website is configured") + ", caching Open Helpdesk...");
        }
    }

    private static void handleHelpdeskSettings(@NonNull SettingsEvent pSettings) {
        // Showing the helpdesk also needs an open chatbox; if closed, the request is kept for
        // onChatboxOpened.
        if (chatboxOpened) {
            if (pSettings.isHelpdeskAvailable()) {
                ChatEventBus.getInstance().showHelpdesk();
            } else {
                boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
                log(Logger.Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not configured for website" + (debug ? " " + pSettings.getWebsiteId() : "") + ", aborting...");
            }
            // Cleared even when the helpdesk is not available, so a refused request is not retried
            // later.
            helpdeskPending = false;
        } else {
            pendingHelpdeskArticle = null;
            helpdeskPending = true;
            log(Logger.Level.INFO, TAG, "Chatbox is not opened yet, caching Open Helpdesk...");
        }
    }

    private static boolean helpdeskPending = false;

    private static ArticleSearchEvent.ArticleSearchResult pendingHelpdeskArticle;

    /**
     * Open a Helpdesk article in the current Chatbox. Requires your website to have an Helpdesk configured.
     *
     * @param pContext Android application context
     * @param pId      open a specific Helpdesk Article using its identifier
     * @param pLocale  article locale
     */
    public static void openHelpdeskArticle(@NonNull Context pContext, @NonNull String pId, @NonNull String pLocale) {
        openHelpdeskArticle(pContext, pId, pLocale, null, null);
    }

    /**
     * Open a Helpdesk article in the current Chatbox. Requires your website to have an Helpdesk configured.
     *
     * @param pContext Android application context
     * @param pId      open a specific Helpdesk Article using its identifier
     * @param pLocale  article locale
     * @param pTitle   optional article title
     */
    public static void openHelpdeskArticle(@NonNull Context pContext, @NonNull String pId, @NonNull String pLocale, @Nullable String pTitle) {
        openHelpdeskArticle(pContext, pId, pLocale, pTitle, null);
    }

    /**
     * Open a Helpdesk article in the current Chatbox. Requires your website to have an Helpdesk configured.
     *
     * @param pContext  Android application context
     * @param pId       open a specific Helpdesk Article using its identifier
     * @param pLocale   article locale
     * @param pTitle    optional article title
     * @param pCategory optional article category
     */
    public static void openHelpdeskArticle(@NonNull Context pContext, @NonNull String pId, @NonNull String pLocale, @Nullable String pTitle, @Nullable String pCategory) {
        // An article request replaces a pending plain helpdesk request.
        helpdeskPending = false;
        pendingHelpdeskArticle = new ArticleSearchEvent.ArticleSearchResult(pId, pLocale, pTitle, pCategory);
        // The article stays in pendingHelpdeskArticle until handled, so onChatboxOpened or
        // onSettingsLoaded can pick it up.
        openArticleWhenReady(pContext, pendingHelpdeskArticle);
    }

    private static void openArticleWhenReady(@NonNull Context pContext, @NonNull ArticleSearchEvent.ArticleSearchResult article) {
        ChatCache cache = ChatCache.init(pContext.getApplicationContext());
        SettingsEvent settings = cache.getSettings();

        if (settings != null) {
            // Website + settings available (handle now)
            handleArticleSettings(settings, article);
        } else {
            // Settings are not loaded yet
            String website = cache.getWebsite();
            log(Logger.Level.INFO, TAG, (website != null ? "Website settings are not loaded yet" : "No website is configured") + ", caching Open Helpdesk Article...");
        }
    }

    private static void handleArticleSettings(@NonNull SettingsEvent pSettings, @NonNull ArticleSearchEvent.ArticleSearchResult pArticle) {
        // With the chatbox closed nothing changes and the article stays queued; it is cleared only
        // after an attempt with the chatbox open.
        if (chatboxOpened) {
            if (pSettings.isHelpdeskAvailable()) {
                ChatEventBus.getInstance().notifyArticleSearchResult(pArticle);
            } else {
                boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
                log(Logger.Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not configured for website" + (debug ? " " + pSettings.getWebsiteId() : "") + ", aborting...");
            }
            pendingHelpdeskArticle = null;
        }
    }

//////////////////////////////////////////////////////////
/// Bot Scenario
//////////////////////////////////////////////////////////

    private static String pendingBotScenario;

    /**
     * Run a bot scenario, cached until the session is loaded.
     *
     * @param pId Scenario ID used to execute AI Bot Scenario
     */
    public static void runBotScenario(@NonNull String pId) {
        boolean debug = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (sessionLoaded) {
            ChatEventBus.getInstance().runBotScenario(pId);
            pendingBotScenario = null;
        } else {
            // Only one scenario is queued; a later call before load replaces the earlier ID.
            pendingBotScenario = pId;
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching bot scenario" + (debug ? " " + pId : "") + "...");
        }
    }

//////////////////////////////////////////////////////////
/// Callbacks
//////////////////////////////////////////////////////////

    /**
     * Listener of Crisp events; every method is optional.
     */
    public interface EventsCallback {
        default void onSessionLoaded(@NonNull String sessionId) {
        }

        default void onChatOpened() {
        }

        default void onChatClosed() {
        }

        default void onMessageSent(@NonNull Message message) {
        }

        default void onMessageReceived(@NonNull Message message) {
        }
    }

    @NonNull
    private static final ArrayList<EventsCallback> callbacks = new ArrayList<>();

    /**
     * Add a callback to listen to Crisp events
     *
     * @param pCallback an {@link EventsCallback}
     */
    public static void addCallback(@NonNull EventsCallback pCallback) {
        // Duplicates are found with equals(), so two equal callbacks count as one registration.
        synchronized (callbacks) {
            if (indexOfCallback(pCallback) == -1) {
                callbacks.add(pCallback);
            } else {
                log(Logger.Level.WARN, TAG, "Callback is already added, aborting...");
            }
        }
    }

    /**
     * Remove a callback for Crisp global events.
     *
     * @param pCallback a listener previously added with {@link #addCallback(EventsCallback)}
     */
    public static void removeCallback(@NonNull EventsCallback pCallback) {
        synchronized (callbacks) {
            int index = indexOfCallback(pCallback);
            if (index > -1) {
                callbacks.remove(index);
            } else {
                log(Logger.Level.WARN, TAG, "Callback not found, aborting...");
            }
        }
    }

    // Callbacks must be synchronized before calling this
    private static int indexOfCallback(@NonNull EventsCallback pCallback) {
        int position = 0;
        for (EventsCallback it : callbacks) {
            if (pCallback.equals(it)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    /**
     * A null argument means the no-argument overload is invoked; a one-argument callback must not
     * be dispatched with null.
     */
    private static void dispatchCallback(@NonNull Method pMethod) {
        dispatchCallback(pMethod, null);
    }

    private static void dispatchCallback(@NonNull Method pMethod, @Nullable Object pArg) {
        // The lock is held while callbacks run, so a callback calling addCallback or
        // removeCallback on another thread waits until dispatch ends. A copy is iterated, so a
        // callback may add or remove callbacks on the dispatching thread.
        synchronized (callbacks) {
            for (EventsCallback it : new ArrayList<>(callbacks)) {
                try {
                    if (pArg != null) {
                        pMethod.invoke(it, pArg);
                    } else {
                        pMethod.invoke(it);
                    }
                } catch (IllegalAccessException | InvocationTargetException ignored) {
                    log(Logger.Level.WARN, TAG, "Failed to call EventsCallback." + pMethod.getName() + "(" + (pArg != null ? pArg.getClass().getSimpleName() : "") + ")");
                }
            }
        }
    }

    /**
     * The method is found by name through reflection; if the interface lacks it, only a DEBUG line
     * is logged and no callback runs.
     */
    private static void notifySessionLoaded(@NonNull String pId) {
        try {
            Method method = EventsCallback.class.getMethod("onSessionLoaded", String.class);
            dispatchCallback(method, pId);
        } catch (NoSuchMethodException ignored) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onSessionLoaded(String) method not found");
        }
    }

    private static void notifyChatOpened() {
        try {
            Method method = EventsCallback.class.getMethod("onChatOpened");
            dispatchCallback(method);
        } catch (NoSuchMethodException ignored) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onChatOpened() method not found");
        }
    }

    private static void notifyChatClosed() {
        try {
            Method method = EventsCallback.class.getMethod("onChatClosed");
            dispatchCallback(method);
        } catch (NoSuchMethodException ignored) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onChatClosed() method not found");
        }
    }

    private static void notifyMessageSent(@NonNull Message pMessage) {
        try {
            Method method = EventsCallback.class.getMethod("onMessageSent", Message.class);
            dispatchCallback(method, pMessage);
        } catch (NoSuchMethodException ignored) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onMessageSent(Message) method not found");
        }
    }

    private static void notifyMessageReceived(@NonNull Message pMessage) {
        try {
            Method method = EventsCallback.class.getMethod("onMessageReceived", Message.class);
            dispatchCallback(method, pMessage);
        } catch (NoSuchMethodException ignored) {
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onMessageReceived(Message) method not found");
        }
    }

//////////////////////////////////////////////////////////
/// Dispatch methods
//////////////////////////////////////////////////////////

    private static Context context;
    private static boolean chatboxOpened = false;

    static void onChatboxOpened(@NonNull Context pContext) {
        // The flag is set before checking queued requests, because the handlers below act only
        // when chatboxOpened is true.
        chatboxOpened = true;
        notifyChatOpened();
        // A queued article takes priority over a queued plain helpdesk request.
        if (pendingHelpdeskArticle != null) {
            // Article requested before the chatbox was opened
            openArticleWhenReady(pContext, pendingHelpdeskArticle);
        } else if (helpdeskPending) {
            // Helpdesk requested before the chatbox was opened
            searchHelpdesk(pContext);
        }
    }

    static void onChatboxClosed(@SuppressWarnings("unused") @NonNull Context pContext) {
        chatboxOpened = false;
        // Media playback is released whenever the chatbox closes.
        MediaPlayerManager.release();
        notifyChatClosed();
    }

    /**
     * on event {@link SettingsEvent} available
     *
     * @param pSettingsEvent an website settings event
     */
    public static void onSettingsLoaded(@NonNull SettingsEvent pSettingsEvent) {
        // Runs queued helpdesk work once settings arrive; the chatbox must also be open, or the
        // work stays queued.
        if (pendingHelpdeskArticle != null) {
            // Article requested before settings were loaded
            handleArticleSettings(pSettingsEvent, pendingHelpdeskArticle);
        } else if (helpdeskPending) {
            // Helpdesk requested before settings were loaded
            handleHelpdeskSettings(pSettingsEvent);
        }
    }

    private static boolean sessionLoaded = false;
    private static boolean socketConnected = false;

    /**
     * Marks the socket as connected
     */
    public static void onSocketConnected() {
        socketConnected = true;
    }

    /**
     * Marks the socket as disconnected and the session as not loaded
     */
    public static void onSocketDisconnected() {
        socketConnected = false;
        // Disconnecting also unloads the session, so later calls are queued again until the next
        // onSessionLoaded.
        sessionLoaded = false;
    }

    /**
     * Marks the session as loaded, notifies callbacks and flushes cached calls
     */
    public static void onSessionLoaded(@NonNull String pSessionId) {
        // Set first so each replay call below takes its sessionLoaded branch and sends directly
        // instead of queuing again.
        sessionLoaded = true;
        notifySessionLoaded(pSessionId);
        if (cachedAvatar != null) {
            setUserAvatar(cachedAvatar);
        }
        if (cachedCompany != null) {
            setUserCompany(cachedCompany);
        }
        if (cachedEmail != null) {
            setUserEmail(cachedEmail, cachedEmailSignature);
        }
        if (cachedNickname != null) {
            setUserNickname(cachedNickname);
        }
        if (cachedPhone != null) {
            setUserPhone(cachedPhone);
        }
        if (!JsonObjectUtils.isEmpty(pendingSessionData)) {
            flushPendingSessionData();
        }
        if (!pendingSessionEvents.isEmpty()) {
            flushPendingSessionEvents();
        }
        if (!pendingSegments.isEmpty()) {
            // Passing pendingSegments to itself is fine: it is copied first, and the list is
            // cleared only after the bus accepts it.
            setSessionSegments(pendingSegments, overwriteSegments);
        }
        if (!pendingMessages.isEmpty()) {
            flushPendingMessages();
        }
        if (pendingBotScenario != null) {
            // The scenario runs last, after user data, segments and messages have been sent.
            runBotScenario(pendingBotScenario);
        }
    }

    /**
     * Notifies callbacks that a message was sent
     *
     * @param pMessage the sent message
     */
    public static void onMessageSent(@NonNull Message pMessage) {
        notifyMessageSent(pMessage);
    }

    public static void onMessageReceived(@NonNull Message pMessage) {
        notifyMessageReceived(pMessage);
    }
    /**
     * Retrieve log level
     *
     * @return the current SDK level
     */
    @NonNull
    public static Logger.Level getLogLevel() {
        return logLevel;
    }

    /**
     * Log an error with a {@link Logger#log(String, Throwable)}
     *
     * @param pTag the tag
     * @param pE   the exception
     */
    public static void logError(@Nullable String pTag, @NonNull Throwable pE) {
        // Errors are written only when the log level allows ERROR, like log().
        if (getLogLevel().isAtLeast(Logger.Level.ERROR)) {
            for (Logger it : loggers) {
                it.log(pTag, pE);
            }
        }
    }

    /**
     * Log with the SDK
     *
     * @param pLevel   the level
     * @param pTag     the tag
     * @param pMessage the message
     */
    public static void log(@NonNull Logger.Level pLevel, @Nullable String pTag, @NonNull String pMessage) {
        if (getLogLevel().isAtLeast(pLevel)) {
            for (Logger logger : loggers) {
                logger.log(pLevel, pTag, pMessage);
            }
        }
    }

//////////////////////////////////////////////////////////
/// Context
//////////////////////////////////////////////////////////

    /**
     * Set the application context for Crisp
     */
    static void setContext(@NonNull Context pContext) {
        // Only the application context is kept, so a static reference cannot hold an Activity
        // alive.
        context = pContext.getApplicationContext();
    }

    /**
     * Retrieve the application context for Crisp
     *
     * @return Android application context
     */
    @Nullable
    public static Context getContext() {
        return context;
    }

//////////////////////////////////////////////////////////
/// Others
//////////////////////////////////////////////////////////

    private static boolean isValidKey(@NonNull String pKey) {
        boolean match = keyPattern.matcher(pKey).matches();
        if (!match) {
            log(Logger.Level.ERROR, TAG, "Trying to set session data with invalid \"" + pKey + "\" key, ignoring...\n"
                    + "Session data key must match the " + keyPattern.pattern() + " pattern");
        }
        return match;
    }

    private static void flushPendingSessionData() {
        // Pending data is cleared only if the bus accepted it, otherwise it is kept for the next
        // load.
        if (ChatEventBus.getInstance().addSessionData(pendingSessionData)) {
            JsonObjectUtils.clear(pendingSessionData);
        }
    }

    private static void sanitizeSegments(@NonNull List<String> pSegments) {
        ListIterator<String> it = pSegments.listIterator();
        while (it.hasNext()) {
            String segment = it.next();
            try {
                // Each segment is replaced by its quote-stripped form; a segment the stripper
                // rejects is logged and removed, so the list may get shorter or empty.
                it.set(QuoteStripper.stripQuotes(segment));
            } catch (IllegalArgumentException ex) {
                logError(TAG, ex);
                it.remove();
            }
        }
    }

    private static void flushPendingSessionEvents() {
        ChatEventBus.getInstance().sendSessionEvents(pendingSessionEvents);
        pendingSessionEvents.clear();
    }

    /**
     * Resets every queued call and cached user field, including helpdesk and bot requests, but not
     * the loaded or connected flags.
     */
    private static void clearSessionCache() {
        cachedAvatar = null;
        cachedCompany = null;
        cachedEmail = null;
        cachedEmailSignature = null;
        cachedNickname = null;
        cachedPhone = null;
        JsonObjectUtils.clear(pendingSessionData);
        pendingSessionEvents.clear();
        pendingSegments.clear();
        overwriteSegments = false;
        pendingMessages.clear();
        helpdeskPending = false;
        pendingHelpdeskArticle = null;
        pendingBotScenario = null;
    }
}
