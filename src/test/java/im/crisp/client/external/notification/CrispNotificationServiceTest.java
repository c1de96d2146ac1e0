/*
 * Tests push handling through CrispNotificationService and CrispNotificationClient under
 * Robolectric. setUpPush brings Firebase up once, grants the notification permission, registers a
 * host launcher activity, enables notifications and creates the service. Most tests first open and
 * close a chat so the session is known, then feed built RemoteMessage pushes to the service. They
 * inspect the posted notifications and the intents saved in their content PendingIntents. Warnings
 * logged by Crisp are collected to show why a push was ignored.
 */
package im.crisp.client.external.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * Push notifications: the token reaching the stand-in, a push shown as a notification, and the
 * chat opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrispNotificationServiceTest extends ChatTest {

    private Application app;
    private NotificationManager notifications;
    private CrispNotificationService service;
    /**
     * Only WARN-level messages are kept; ignoredPushesPostNothing looks for its reasons here.
     */
    private final List<String> warnings = new ArrayList<>();
    private final Logger logger = new Logger() {
        @Override
        public void log(@NonNull Level level, @Nullable String tag, @NonNull String message) {
            if (level == Level.WARN) warnings.add(message);
        }

        @Override
        public void log(@Nullable String tag, @NonNull Throwable t) {
        }
    };

    @Before
    public void setUpPush() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The host app sets Firebase up and the user grants the permission.
        if (FirebaseApp.getApps(app).isEmpty()) {
            FirebaseApp.initializeApp(app, new FirebaseOptions.Builder().setApplicationId("1:1:android:1")
                    .setProjectId("stand-in").setApiKey("stand-in-api-key").build());
        }
        // Granting POST_NOTIFICATIONS is needed for posting; ignoredPushesPostNothing revokes it
        // to check the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The host app's launcher activity, under which the tapped notification opens the chat.
        final ComponentName launcher = new ComponentName(app, "im.crisp.client.host.HostActivity");
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The component and a MAIN/LAUNCHER filter are both registered so the package manager
        // resolves this activity as the app's launcher.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        Crisp.addLogger(logger);
        // Notifications are enabled before the service is created, so every push the tests send is
        // handled with them on.
        Crisp.enableNotifications(app, true);
        service = Robolectric.setupService(CrispNotificationService.class);
    }

    /**
     * A second website id, used to check that notifications and sessions stay separate for each
     * website.
     */
    private static final String ALT_WEBSITE = "7c0ffee0-0000-4000-8000-stand-in-alt";

    private static RemoteMessage push(String sender, String sessionId) {
        // Uses StandIn.WEBSITE as the website of the push.
        return push(sender, StandIn.WEBSITE, sessionId);
    }

    private static RemoteMessage push(String sender, String website, String sessionId) {
        // Every value travels in the data payload. The sender crisp is the one handled; pushes
        // from another sender are ignored.
        return new RemoteMessage.Builder("stand-in@fcm.example").addData("sender", sender)
                .addData("title", "Ada Stand-in").addData("body", "Your order has shipped")
                .addData("website_id", website).addData("session_id", sessionId).build();
    }

    private Intent tap(String website) {
        // Notifications are looked up by the website id as tag with id 0, so each website has one
        // notification slot. The intent saved in that notification's PendingIntent is what a tap
        // would start.
        return shadowOf(shadowOf(notifications).getNotification(website, 0).contentIntent).getSavedIntent();
    }

    @Test
    public void tokenReachesTheServerOnceTheSessionLoads() {
        // The token arrives before any session exists, and must still reach the server once the
        // chat loads one.
        service.onNewToken("push-token-1");

        final String sessionId = openChat(new Intent(app, ChatActivity.class));

        // String.valueOf turns a missing push_token into the text null, so the comparison keeps
        // returning false until the token is stored.
        StandIn.await("the token on the server", () -> "\"push-token-1\"".equals(String.valueOf(StandIn.session(sessionId).get("push_token"))));
    }

    @Test
    public void pushPostsANotificationInTheWebsiteChannel() {
        final String sessionId = openChat(new Intent(app, ChatActivity.class));
        // Closing the chat keeps the session known while no chat is on screen when the push
        // arrives.
        closeChat();

        service.onMessageReceived(push("crisp", sessionId));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Ada Stand-in", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your order has shipped", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel id is chat_messages_ followed by the website id.
        assertEquals("chat_messages_" + StandIn.WEBSITE, notification.getChannelId());
        final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ChatActivity.class.getName(), tap.getComponent().getClassName());
        // The tap intent targets ChatActivity and carries the pushed session id.
        assertEquals(sessionId, CrispNotificationClient.getSessionId(tap));
    }

    @Test
    public void pushWithTheWebsiteIdInCapitalsIsPosted() {
        final String sessionId = openChat(new Intent(app, ChatActivity.class));
        closeChat();

        // The website id in capitals still matches the configured website, so the comparison
        // ignores case.
        service.onMessageReceived(push("crisp", StandIn.WEBSITE.toUpperCase(Locale.ROOT), sessionId));

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void tapOpensTheChatOnThePushedSessionAndWebsite() {
        final String sessionId = openChat(new Intent(app, ChatActivity.class));
        closeChat();
        service.onMessageReceived(push("crisp", sessionId));
        final Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        // Switching to another website before the tap checks that the tap restores the pushed
        // website, StandIn.WEBSITE.
        Crisp.configure(app, ALT_WEBSITE);

        assertEquals(sessionId, openChat(tap));
        assertEquals(StandIn.WEBSITE, ChatCache.getInstance().getWebsite());

        closeChat();
        // With a session id the cache does not know, the chat activity finishes during create.
        tap.putExtra("session_id", "session_unknown");
        // An activity that finishes while it is created goes no further.
        assertTrue(Robolectric.buildActivity(ChatActivity.class, tap).create().get().isFinishing());
    }

    @Test
    public void pushesOfTwoWebsitesEachOpenTheirOwnSession() {
        final String sessionId = openChat(new Intent(app, ChatActivity.class));
        closeChat();
        service.onMessageReceived(push("crisp", sessionId));
        Crisp.configure(app, ALT_WEBSITE);
        final String altSessionId = openChat(new Intent(app, ChatActivity.class));
        closeChat();
        service.onMessageReceived(push("crisp", ALT_WEBSITE, altSessionId));

        // Each website's notification sits under its own tag and carries its own session and
        // website.
        assertEquals(sessionId, CrispNotificationClient.getSessionId(tap(StandIn.WEBSITE)));
        assertEquals(StandIn.WEBSITE, CrispNotificationClient.getWebsite(tap(StandIn.WEBSITE)));
        assertEquals(altSessionId, CrispNotificationClient.getSessionId(tap(ALT_WEBSITE)));
    }

    @Test
    public void appOpensTheChatFromThePushOnItsOwnActivity() {
        final String sessionId = openChat(new Intent(app, ChatActivity.class));
        closeChat();
        // With false as the last argument, the tap intent built here targets the host launcher
        // activity rather than ChatActivity.
        CrispNotificationClient.handleNotification(app, push("crisp", sessionId).getData(), false);
        final Intent tap = tap(StandIn.WEBSITE);
        assertEquals("im.crisp.client.host.HostActivity", tap.getComponent().getClassName());

        // openChatbox reads the Crisp extras from that intent, returns true and starts
        // ChatActivity.
        assertTrue(CrispNotificationClient.openChatbox(app, tap));
        assertEquals(ChatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ignoredPushesPostNothing() {
        final String sessionId = openChat(new Intent(app, ChatActivity.class));
        closeChat();

        // Three pushes and three reasons to ignore them: an unknown session, a different sender,
        // and the permission revoked just before the third.
        service.onMessageReceived(push("crisp", "session_unknown"));
        service.onMessageReceived(push("another-sender", sessionId));
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service.onMessageReceived(push("crisp", sessionId));

        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        // Both warnings must have been logged, and no notification posted.
        assertTrue(warnings.contains("Notifications are disabled or permission is denied"));
        assertNotEquals(-1, warnings.indexOf("Notification session not found, ignoring..."));
    }
}
