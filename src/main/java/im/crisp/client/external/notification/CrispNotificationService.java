package im.crisp.client.external.notification;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

/**
 * <p>Listener invoked when a new remote message is pushed to the user device or a new device token is generated.</p>
 * <p>Crisp notifications are displayed using {@link CrispNotificationClient#handleNotification(Context, RemoteMessage)}, and new tokens are sent to Crisp.</p>
 */
public class CrispNotificationService extends FirebaseMessagingService {

    public CrispNotificationService() {
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Non-Crisp messages are ignored here, so an app sharing this service must dispatch its
        // own messages elsewhere.
        if (CrispNotificationClient.isCrispNotification(remoteMessage)) {
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Notification received from Crisp");

            // Send the notification to user.
            CrispNotificationClient.handleNotification(this, remoteMessage);
        }
    }

    /**
     * Every new FCM token is forwarded; sendTokenToCrisp skips tokens the cache already holds.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        // Send the new token to Crisp.
        CrispNotificationClient.sendTokenToCrisp(this, token);
    }

}
