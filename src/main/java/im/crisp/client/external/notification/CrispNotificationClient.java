package im.crisp.client.external.notification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.cache.NotificationChannelPrefs;
import im.crisp.client.internal.drawable.PermissionManager;
import im.crisp.client.internal.drawable.ResourceUtils;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.util.ThemeResources;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A helper to manage push notifications. See {@link FirebaseMessaging}.
 */
@SuppressWarnings("unused")
public final class CrispNotificationClient {

    /**
     * <p>Base interface for callbacks invoked when token is fetched.</p>
     */
    public interface TokenListener {
        /**
         * <p>Additional implementation logic to run when fetched token is ready to be processed.</p>
         *
         * @param token The device token, or null if token fetching failed.
         */
        void onToken(@Nullable String token);
    }

    /**
     * Defines values of the possible permission statues on Android 13+ devices.
     */
    public enum PermissionStatus {

        /**
         * Notification permission is not granted.
         */
        NONE,

        /**
         * Notification permission is not granted. A permission request alert has been displayed to the user, but they have not yet been replying to it.
         */
        ASKED,

        /**
         * Notification permission has been either granted or refuted by the user.
         */
        REPLIED,

    }

    private static final String TITLE_KEY = "title";

    private static final String BODY_KEY = "body";

    private static final String WEBSITE_ID_KEY = "website_id";

    private static final String SESSION_ID_KEY = "session_id";

    private static final String SENDER_KEY = "sender";

    private static final String CRISP_SENDER = "crisp";

    private static final String ICON_META_KEY = "com.google.firebase.messaging.default_notification_icon";

    private static final String COLOR_META_KEY = "com.google.firebase.messaging.default_notification_color";

    private static final int CHANNEL_VERSION = 1;

    /**
     * <p>Initialize push notification configuration & channel for the current Crisp website.</p>
     * <p>It also enables Firebase Messaging auto-initialization.</p>
     * @param context The application context.
     * @param websiteId The identifier of the current Crisp website.
     * @param websiteName The name of the current Crisp website.
     */
    public static void init(@NonNull Context context,
                            @NonNull String websiteId,
                            @NonNull String websiteName) {
        Crisp.log(Logger.Level.INFO, Crisp.TAG, "FCM init");
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();

        // Enable automatic FCM token generation.
        firebaseMessaging.setAutoInitEnabled(true);

        // Create notification channel for current website.
        createChannel(context, websiteId, websiteName);
    }

    /**
     * <p>Create the notification channel for the current website.</p>
     * @param context The application context.
     * @param websiteId The identifier of the current Crisp website.
     * @param websiteName The name of the current Crisp website.
     */
    private static void createChannel(@NonNull Context context,
                                      @NonNull String websiteId,
                                      @NonNull String websiteName) {
        // Create notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelPrefs channelPrefs = NotificationChannelPrefs.getInstance(context);
            int currentVersion = channelPrefs.getChannelVersion(websiteId);

            // The channel is built only while the stored version for this website is below
            // CHANNEL_VERSION, so each website's channel is configured once and later init calls
            // leave user-modified channel settings untouched.
            if (currentVersion < CHANNEL_VERSION) {
                // Create channel.
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                // The channel id is formatted with the website id, so each website gets its own
                // channel and handleNotification must format the same string to post into it.
                NotificationChannel channel = new NotificationChannel(
                        context.getString(R.string.crisp_sdk_notification_channel_id, websiteId),
                        context.getString(R.string.crisp_sdk_notification_channel_name, websiteName),
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                channel.setShowBadge(false);
                // On Android 8+ the channel's sound wins over the per-notification sound, so
                // changing the ringtone later needs a new channel version.
                channel.setSound(
                        buildSoundUri(context), // The sound is set on the channel, not on each notification.
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build()
                );
                channel.enableVibration(true);
                channel.enableLights(true);
                // The light color is fixed when the channel is created; later theme or meta-data
                // color changes do not reach this channel.
                channel.setLightColor(getNotificationColor(context, websiteId));
                notificationManager.createNotificationChannel(channel);
                Crisp.log(Logger.Level.INFO, Crisp.TAG, "Notification channel created for website" + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + websiteId : ""));

                // Store current version for next boot.
                channelPrefs.setChannelVersion(websiteId, CHANNEL_VERSION);
            }
        }
    }

    /**
     * <p>Verify that Firebase is correctly set up in the application.</p>
     * @return True if Firebase configuration was found, false otherwise.
     */
    public static boolean isFirebaseAvailable() {
        try {
            // FirebaseApp.getInstance throws IllegalStateException when no default app is
            // initialized, which is the only case treated as unavailable here.
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException e) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Firebase is not configured, notifications are disabled.");
            return false;
        }
    }

    /**
     * <p>Verify that notifications can be posted to the app.</p>
     * <p>On Android 13+, this checks if user has granted permission for the app to post notifications.</p>
     * @param context The application context.
     * @return True if notifications can be posted, false otherwise.
     */
    public static boolean canPostNotifications(@NonNull Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 requires that a user explicitly grants permission for posting notifications.
            return PermissionManager.getInstance().isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
        } else {
            // No runtime permission is needed on lower versions.
            return true;
        }
    }

    /**
     * <p>Fetch the current Firebase Messaging registration token that will be used on Crisp's platform to trigger notifications.</p>
     * @param tokenListener The callback to be executed when the token is fetched or fetching fails.
     */
    public static void fetchToken(@NonNull final TokenListener tokenListener) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                String token = null;
                // The token is taken only from a successful task with a non-null result; any other
                // outcome passes null to the listener.
                if (task.isSuccessful() && ((token = task.getResult()) != null)) {
                    Crisp.log(Logger.Level.INFO, Crisp.TAG, "FCM registration token fetched" + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + token : ""));
                } else {
                    String cause = null;
                    Exception exception = task.getException();
                    if (exception != null) {
                        cause = exception.getLocalizedMessage();
                    }
                    Crisp.log(Logger.Level.WARN, Crisp.TAG, "FCM registration token fetch failed" + (cause != null ? " (cause: " + cause + ')' : ""));
                }

                // The listener is always invoked exactly once, with null on failure, so callers
                // must handle the null case.
                tokenListener.onToken(token);
            }
        });
    }

    /**
     * <p>Send the retrieved device token to Crisp.</p>
     * <p>This should be called whenever a new token is generated, which is normally done by passing this call in {@link FirebaseMessagingService#onNewToken(String)}.</p>
     * @param context The application context.
     * @param token The device token to send to Crisp.
     */
    public static void sendTokenToCrisp(@NonNull Context context, @NonNull String token) {
        ChatCache chatCache = ChatCache.init(context);
        // The token is sent only when the cache reports it was stored, which keeps an unchanged
        // token from being sent again.
        if (chatCache.setNotificationToken(token)) {
            Crisp.setPushToken(context, token);
        }
    }

    /**
     * <p>Verify that an incoming intent is firing a Crisp notification.</p>
     * @param intent The incoming intent.
     * @return True if the intent holds meta-data representing a Crisp notification, false otherwise.
     */
    public static boolean isCrispIntent(@NonNull Intent intent) {
        // Only an exact "crisp" sender extra counts; a missing extra yields false.
        return CRISP_SENDER.equals(intent.getStringExtra(SENDER_KEY));
    }

    /**
     * <p>Verify that an incoming remote message contains a Crisp notification.</p>
     * @param remoteMessage The incoming remote message.
     * @return True if the message holds meta-data representing a Crisp notification, false otherwise.
     */
    public static boolean isCrispNotification(@NonNull RemoteMessage remoteMessage) {
        return isCrispNotification(remoteMessage.getData());
    }

    /**
     * Verify that an incoming remote message data payload contains a Crisp notification.
     * @param data The incoming remote message data payload.
     * @return True if the message holds meta-data representing a Crisp notification, false otherwise.
     */
    public static boolean isCrispNotification(@NonNull Map<String, String> data) {
        return CRISP_SENDER.equals(data.get(SENDER_KEY));
    }

    /**
     * <p>Verify that an incoming intent belongs to a valid Crisp session.</p>
     * @param context The application context.
     * @param intent The incoming intent.
     * @return True if the intent contains a valid session signature, false otherwise.
     */
    public static boolean isSessionExist(@NonNull Context context, @NonNull Intent intent) {
        String websiteId = intent.getStringExtra(WEBSITE_ID_KEY);
        String sessionId = intent.getStringExtra(SESSION_ID_KEY);
        return isSessionExisting(context, websiteId, sessionId);
    }

    /**
     * <p>Verify that a session identifier exists in our cache for a given website identifier.</p>
     * @param context The application context.
     * @param websiteId The website identifier.
     * @param sessionId The session identifier.
     * @return True if the extracted session identifier matches the one held in our cache data under the specified website identifier, false otherwise.
     */
    private static boolean isSessionExisting(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        // A null website id can never match a cached session.
        if (websiteId == null) {
            return false;
        }

        SessionJoinedEvent cachedSession = ChatCache.init(context).getSessionFor(websiteId);
        String currentSessionId = (cachedSession != null) ? cachedSession.getSessionId() : null;
        // Objects.equals treats two nulls as equal, so a null session id matches when no session
        // is cached for that website.
        return Objects.equals(sessionId, currentSessionId);
    }

    /**
     * <p>Verify that an incoming intent matches the session of the currently opened website.</p>
     * @param context The application context.
     * @param intent The incoming intent.
     * @return True if the intent contains a session signature that matches the opened session, false otherwise.
     */
    public static boolean isCurrentSession(@NonNull Context context, @NonNull Intent intent) {
        String websiteId = intent.getStringExtra(WEBSITE_ID_KEY);
        String sessionId = intent.getStringExtra(SESSION_ID_KEY);
        return isCurrentSessionMatch(context, websiteId, sessionId);
    }

    /**
     * <p>Verify that a session identifier matches the one of currently opened website.</p>
     * @param context The application context.
     * @param websiteId The website identifier.
     * @param sessionId The session identifier.
     * @return True if the specified values match the ones held as current website data in our cache, false otherwise.
     */
    private static boolean isCurrentSessionMatch(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        ChatCache chatCache = ChatCache.init(context);

        String currentWebsiteId = chatCache.getWebsite();
        SessionJoinedEvent cachedSession = chatCache.getSession();
        String currentSessionId = (cachedSession != null) ? cachedSession.getSessionId() : null;
        // Both website and session must match the current cache; nulls on both sides count as a
        // match.
        return Objects.equals(websiteId, currentWebsiteId) && Objects.equals(sessionId, currentSessionId);
    }

    /**
     * <p>Extract the website identifier from an incoming intent.</p>
     * @param intent The incoming intent.
     * @return The website identifier.
     */
    public static String getWebsite(@NonNull Intent intent) {
        return intent.getStringExtra(WEBSITE_ID_KEY);
    }

    /**
     * <p>Extract the session identifier from an incoming intent.</p>
     * @param intent The incoming intent.
     * @return The session identifier.
     */
    public static String getSessionId(@NonNull Intent intent) {
        return intent.getStringExtra(SESSION_ID_KEY);
    }

    /**
     * <p>Display an incoming remote message as a Crisp notification.</p>
     * @param context The application context.
     * @param remoteMessage The incoming remote message.
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage) {
        handleNotification(context, remoteMessage, null, true);
    }

    /**
     * <p>Display an incoming data message as a Crisp notification.</p>
     * @param context The application context.
     * @param data The incoming remote message data payload.
     */
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data) {
        handleNotification(context, data, null, true);
    }

    /**
     * <p>Display an incoming remote message as a Crisp notification and ensure the app's Activity stack can restore on notification click.</p>
     * @param context The application context.
     * @param remoteMessage The incoming remote message.
     * @param openChatbox Whether or not to open the chatbox.
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage, boolean openChatbox) {
        handleNotification(context, remoteMessage, null, openChatbox);
    }

    /**
     * <p>Display an incoming data message as a Crisp notification and ensure the app's Activity stack can restore on notification click.</p>
     * @param context The application context.
     * @param data The incoming remote message data payload.
     * @param openChatbox Whether or not to open the chatbox.
     */
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, boolean openChatbox) {
        handleNotification(context, data, null, openChatbox);
    }

    /**
     * <p>Display an incoming remote message as a Crisp notification and ensure the app's Activity stack can restore on notification click.</p>
     * @param context The application context.
     * @param remoteMessage The incoming remote message.
     * @param backStack The app's Activity stack to send forward to notification. See {@link TaskStackBuilder}.
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage, @Nullable TaskStackBuilder backStack) {
        handleNotification(context, remoteMessage, backStack, true);
    }

    /**
     * <p>Display an incoming data message as a Crisp notification and ensure the app's Activity stack can restore on notification click.</p>
     * @param context The application context.
     * @param data The incoming remote message data payload.
     * @param backStack The app's Activity stack to send forward to notification. See {@link TaskStackBuilder}.
     */
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, @Nullable TaskStackBuilder backStack) {
        handleNotification(context, data, backStack, true);
    }

    /**
     * <p>Display an incoming remote message as a Crisp notification and ensure the app's Activity stack can restore on notification click.</p>
     * @param context The application context.
     * @param remoteMessage The incoming remote message.
     * @param backStack The app's Activity stack to send forward to notification. See {@link TaskStackBuilder}.
     * @param openChatbox Whether or not to open the chatbox.
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage, @Nullable TaskStackBuilder backStack, boolean openChatbox) {
        handleNotification(context, remoteMessage.getData(), backStack, openChatbox);
    }

    /**
     * <p>Display an incoming data message as a Crisp notification and ensure the app's Activity stack can restore on notification click.</p>
     * @param context The application context.
     * @param data The incoming remote message data payload.
     * @param backStack The app's Activity stack to send forward to notification. See {@link TaskStackBuilder}.
     * @param openChatbox Whether or not to open the chatbox.
     */
    @SuppressLint("MissingPermission")
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, @Nullable TaskStackBuilder backStack, boolean openChatbox) {
        // Retrieve the NotificationManagerCompat instance for compatibility support.
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Posting is abandoned before any work when the user disabled notifications or, on Android
        // 13+, the runtime permission is missing; the MissingPermission suppression above relies
        // on this check.
        if (!notificationManager.areNotificationsEnabled() || !canPostNotifications(context)) {
            // Notifications are disabled or the permission is not granted.
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Notifications are disabled or permission is denied");
            return;
        }

        String title = data.get(TITLE_KEY);
        String body = data.get(BODY_KEY);
        String websiteId = data.get(WEBSITE_ID_KEY);
        String sessionId = data.get(SESSION_ID_KEY);

        // Messages for a session not held in the cache are dropped; this also rejects payloads
        // without a website id, so websiteId is non-null below.
        if (!isSessionExisting(context, websiteId, sessionId)) {
            // Do not allow any notification to be created if there is no session for it.
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Notification session " + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? sessionId + " (website: " + websiteId + ") " : "") + "not found, ignoring...");
            return;
        }

        // Must match the channel id format used in createChannel, otherwise the notification goes
        // to a channel that does not exist.
        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);

        int iconResource = getIconResource(context);
        int color = getNotificationColor(context, websiteId);
        // Checked before notify, because the new notification replaces the old one under the same
        // tag and id.
        boolean hasPrevious = hasActiveNotification(context, websiteId);

        // Display a notification in Android tray to user.
        notificationManager.notify(
                websiteId,
                0,
                new NotificationCompat.Builder(context, channelId)
                        .setSmallIcon(iconResource)
                        .setContentTitle(title)
                        .setContentText((hasPrevious ? "[…]\n" : "") + body)
                        .setWhen(new Date().getTime())
                        .setShowWhen(true)
                        .setAutoCancel(true)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setContentIntent(createContentIntent(context, backStack, openChatbox, websiteId, sessionId))
                        .setColor(color) // Accent color of the notification.
                        .setLights(color, 500, 2000)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE) // Content is hidden on secure lock screens.
                        .setSound(buildSoundUri(context))
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                        .build()
        );
    }

    /**
     * <p>Open the chatbox for the Crisp website that corresponds to an incoming intent.</p>
     * <p>This simply opens the Android Activity set to be Crisp's messenger.</p>
     * @param context The application context.
     * @param intent The incoming intent.
     * @return True if the incoming intent holds proper meta-data and matches either current website, or an existing one in cache, false otherwise.
     */
    public static boolean openChatbox(@NonNull Context context, @NonNull Intent intent) {
        // Intents without the Crisp sender extra are rejected before any session lookup.
        if (!isCrispIntent(intent)) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Intent is not a Crisp one, abort chatbox opening...");
            return false;
        }

        String websiteId = intent.getStringExtra(WEBSITE_ID_KEY);
        String sessionId = intent.getStringExtra(SESSION_ID_KEY);

        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // desc is null when either id is missing, so debug logs then print "null".
        String desc = (websiteId != null && sessionId != null) ? sessionId + " (website: " + websiteId + ") " : null;

        // The current session is tried first so the chatbox opens without reconfiguring; otherwise
        // the website is switched to the cached one before opening.
        if (isCurrentSessionMatch(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session " + (isDebug ? desc : "") + "is current, opening chatbox...");

            context.startActivity(new Intent(context, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } else if (isSessionExisting(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session " + (isDebug ? desc : "") + "exists, switching website and opening chatbox...");

            Crisp.configure(context, websiteId);
            context.startActivity(new Intent(context, ChatActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }

        Crisp.log(Logger.Level.WARN, Crisp.TAG, "Session " + (isDebug ? desc : "") + "not found, abort chatbox opening...");
        return false;
    }

    /**
     * <p>Verify if a notification was previously displayed for a given website.</p>
     * @param context The application context.
     * @param websiteId The website identifier.
     * @return True if the notification can still be found in current device tray, false otherwise.
     */
    private static boolean hasActiveNotification(@NonNull Context context, @NonNull String websiteId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Only notifications posted by this app are listed, and the website id tag identifies
        // which belong to a given website.
        List<StatusBarNotification> activeNotifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification currentNotification : activeNotifications) {
            if (websiteId.equals(currentNotification.getTag())) {
                return true;
            }
        }

        return false;
    }

    @DrawableRes
    private static int getIconResource(@NonNull Context context) {
        // Default notification icon resource.
        @DrawableRes int iconResource = R.drawable.crisp_sdk_notification_icon;

        Bundle metaData = getAppMetaData(context);
        if (metaData != null) {
            // Notification icon from Firebase's meta data.
            iconResource = metaData.getInt(ICON_META_KEY, iconResource);
        }

        return iconResource;
    }

    @ColorInt
    private static int getNotificationColor(@NonNull Context context, @NonNull String websiteId) {
        // Zero means no color resource; it is also the default so a missing meta-data key falls
        // through to the theme color.
        int colorResource = 0;

        Bundle metaData = getAppMetaData(context);
        if (metaData != null) {
            // Notification color from Firebase's meta data.
            colorResource = metaData.getInt(COLOR_META_KEY, colorResource);
        }

        if (colorResource != 0) {
            // The meta-data value is a color resource id, resolved here to an ARGB value.
            return context.getResources().getColor(colorResource);
        } else {
            // Without a configured color the website's theme color is used.
            return ThemeResources.ThemeColor.getThemeColor(context, websiteId).getRegular(context, websiteId);
        }
    }

    @Nullable
    private static Bundle getAppMetaData(@NonNull Context context) {
        try {
            // Reading the app's own package info; NameNotFoundException is only expected if the
            // package cannot be resolved.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // No meta-data available.
            return null;
        }
    }

    @Nullable
    private static PendingIntent createContentIntent(@NonNull Context context, @Nullable TaskStackBuilder backStack, boolean openChatbox, @Nullable String websiteId, @Nullable String sessionId) {
        // Create a saved or fresh backstack for the chatbox on the notification.
        if (backStack == null) {
            // A caller-supplied back stack is used as given; otherwise one is built from the
            // launcher activity.
            backStack = createBackStack(context);
        }

        if (backStack != null) {
            if (openChatbox) {
                // Add required extras for the chatbox to open properly.
                backStack.addNextIntent(createChatIntent(context, websiteId, sessionId));
            } else {
                // Extract top-most Activity from the Activity stack and add the Crisp extras to it.
                int previousIntentIndex = backStack.getIntentCount() - 1;
                if (previousIntentIndex >= 0) {
                    Intent previousIntent = backStack.editIntentAt(previousIntentIndex);
                    if (previousIntent != null) {
                        putCrispExtras(previousIntent, websiteId, sessionId);
                    }
                }
            }
        }

        // The request code comes from the website and session, so each conversation has its own
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes only that one; FLAG_IMMUTABLE is required
        // on Android 12+.
        return (backStack != null)
                ? backStack.getPendingIntent(
                Objects.hash(websiteId, sessionId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        )
                : null;
    }

    @Nullable
    private static TaskStackBuilder createBackStack(@NonNull Context context) {
        TaskStackBuilder backStack = TaskStackBuilder.create(context);

        // Apps without a launcher activity get no back stack, and the notification then has no
        // content intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            backStack.addNextIntent(intent);
            return backStack;
        } else {
            return null;
        }
    }

    @NonNull
    private static Intent createChatIntent(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        Intent openIntent = new Intent(context, ChatActivity.class);
        // SINGLE_TOP with CLEAR_TOP reuses an open chat activity instead of stacking another copy.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        putCrispExtras(openIntent, websiteId, sessionId);
        return openIntent;
    }

    private static void putCrispExtras(@NonNull Intent intent, @Nullable String websiteId, @Nullable String sessionId) {
        intent.putExtra(SENDER_KEY, CRISP_SENDER);
        intent.putExtra(WEBSITE_ID_KEY, websiteId);
        intent.putExtra(SESSION_ID_KEY, sessionId);
    }

    private static Uri buildSoundUri(@NonNull Context context) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + ResourceUtils.getRawId(context, "crisp_chat_message_receive"));
    }

}
