/*
 * Runs the example host app under Robolectric, the Android host on this machine: opens the chat
 * from HostActivity's button, prints what the chat screen shows, saves a PNG screenshot when
 * Robolectric's native graphics can draw it, then keeps printing the screen as it changes until
 * stopped. Started by Main, which starts the stand-in servers first.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;

/**
 * NATIVE graphics mode lets screenshot draw real pixels into a Bitmap. When drawing fails,
 * screenshot prints why and the run goes on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // setup() drives create, start and resume. By the time it returns, onCreate has configured
        // the library and made the button the only child of the content frame, so child 0 is that
        // button.
        final HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        ((ViewGroup) host.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Robolectric records started activities but does not launch them. The recorded intent is
        // taken from the host's shadow, and ChatActivity is built from it by hand.
        final Intent started = shadowOf(host).getNextStartedActivity();
        final ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, started).setup().get();

        // Starts as null so the first description always differs and gets printed.
        String shown = null;
        boolean saved = false;
        // Each pass first advances the main looper's virtual clock by 500 ms, running tasks due in
        // that span, then sleeps 500 ms of real time so work on other threads can post results.
        // The loop ends only when the thread is interrupted.
        while (!Thread.currentThread().isInterrupted()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            final String screen = describe(chat.getWindow().getDecorView());
            if (!screen.equals(shown)) {
                shown = screen;
                System.out.println("---- chat screen ----\n" + screen);
                final View loaded = chat.findViewById(R.id.crisp_sdk_content_loaded);
                // The saved flag limits the run to one screenshot, taken the first time the
                // loaded-content view exists and is visible with all its ancestors.
                if (!saved && loaded != null && loaded.isShown()) {
                    saved = true;
                    screenshot(chat.getWindow().getDecorView(), new File("target/example-chat.png"));
                }
            }
            Thread.sleep(500);
        }
    }

    /** The shown texts of the screen, one line each, with the message rows numbered. */
    private static String describe(View root) {
        final StringBuilder out = new StringBuilder();
        append(root, out, null);
        return out.toString();
    }

    private static void append(View view, StringBuilder out, String row) {
        // isShown is false if this view or any ancestor is not visible, so a whole hidden subtree
        // is skipped.
        if (!view.isShown()) {
            return;
        }
        // Direct children of a RecyclerView are rows, and the label passes down to every text
        // inside them. Adapter positions start at 0, so position 2 prints "row 3: ", and
        // NO_POSITION (-1) prints "row 0: ".
        if (view.getParent() instanceof RecyclerView) {
            row = "row " + (((RecyclerView) view.getParent()).getChildAdapterPosition(view) + 1) + ": ";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // The header title takes its own label, even inside a row.
            final String label = view.getId() == R.id.crisp_sdk_header_title ? "header: " : row != null ? row : "";
            // Newlines become spaces so each text stays on one output line.
            out.append(label).append(((TextView) view).getText().toString().replace('\n', ' ')).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                append(((ViewGroup) view).getChildAt(i), out, row);
            }
        }
    }

    private static void screenshot(View view, File file) {
        try {
            // Uses the view's laid-out size. A width or height of 0 makes createBitmap throw,
            // which the catch below reports.
            final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot saved: " + file.getAbsolutePath());
        } catch (Throwable e) {
            System.out.println("No screenshot: native graphics could not draw it here (" + e + ")");
        }
    }
}
