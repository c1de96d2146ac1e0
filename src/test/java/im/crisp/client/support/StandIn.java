package im.crisp.client.support;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import im.crisp.client.external.ChatActivity;
import stubs.StandInServer;

/**
 * Test helper: starts the stand-in servers once, points the library at them, acts as the
 * operator through their HTTP API and waits on the main looper.
 */
public final class StandIn {

    /**
     * ChatTest configures the library with this website id.
     */
    public static final String WEBSITE = "42ee9a5b-0000-4000-8000-stand-in-web";

    private static StandInServer server;

    private StandIn() {
    }

    /**
     * Synchronized and lazy, so one server serves every test in the JVM and the settings property
     * is set only on first start.
     */
    public static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start();
            System.setProperty("im.crisp.client.settings.url", server.settingsUrl());
        }
        return server;
    }

    /** Stops the servers, as if they were down, keeping their ports for {@link #restart()}. */
    public static synchronized void stop() {
        // Going through server() means a stop before any start first starts the servers.
        server().stop();
    }

    /** Starts the servers again on the same ports. */
    public static synchronized void restart() {
        // Needs an earlier start, since server must not be null. Reusing the ports keeps the
        // settings URL already in the system property valid.
        server = StandInServer.start(URI.create(server.httpUrl()).getPort(), URI.create(server.socketUrl()).getPort());
    }

    /** Opens the chat as an app does. */
    public static ActivityController<ChatActivity> openChat() {
        server();
        return Robolectric.buildActivity(ChatActivity.class).setup();
    }

    /** Idles the main looper until the condition holds, failing after 30 seconds. */
    public static void await(String what, BooleanSupplier condition) {
        await(what, Duration.ofSeconds(30), condition);
    }

    /** Idles the main looper until the condition holds, failing after the given time. */
    public static void await(String what, Duration timeout, BooleanSupplier condition) {
        // The timeout runs on the wall clock, not on the looper's clock.
        final long end = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with real time, so delayed tasks such as layout passes run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            // Checked after each idle pass, so tasks posted by the condition's subject have run.
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The pause gives threads off the main looper real time to progress.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting, which ends in the failure below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("Timed out waiting for " + what);
    }

    /** Whether the view exists and is shown. */
    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** The shown text views of the screen whose text contains the given text. */
    public static List<TextView> texts(Activity activity, String text) {
        final List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        // Only shown views count, and a substring is enough to match.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The newest session the stand-in knows, or null. */
    public static String lastSessionId() {
        final JsonElement sessions = operator("GET", "operator/sessions", null);
        final int count = sessions.getAsJsonArray().size();
        // The last entry is taken as the newest, so this relies on the server listing sessions in
        // creation order.
        return count == 0 ? null : sessions.getAsJsonArray().get(count - 1).getAsJsonObject().get("session_id").getAsString();
    }

    /** What the visitor of a session sent and set, as the stand-in stored it. */
    public static JsonObject session(String sessionId) {
        return operator("GET", "operator/sessions/" + sessionId, null).getAsJsonObject();
    }

    /** Calls the stand-in's operator API. */
    public static JsonElement operator(String method, String path, String body) {
        try {
            // The path has no leading slash, so httpUrl must end with one.
            final HttpURLConnection connection = (HttpURLConnection) new URL(server().httpUrl() + path).openConnection();
            connection.setRequestMethod(method);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // HttpURLConnection throws IOException here for an error status, so a 404 or 400
            // becomes the AssertionError below.
            try (InputStream in = connection.getInputStream()) {
                return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            // The method and path name the failing call in the test report.
            throw new AssertionError(method + " " + path, e);
        }
    }
}
