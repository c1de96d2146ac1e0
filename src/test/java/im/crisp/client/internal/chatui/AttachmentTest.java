/*
 * Tests attachments from the compose bar against the StandIn servers. PickedFiles serves files
 * from a folder in the cache as a documents app would. pick drives the attachment sheet and hands
 * a chosen URI back through the activity result, and sentFile waits for the resulting file message
 * on the server. The tests then compare the uploaded bytes, the file type and the rows shown, or
 * look for the snackbar a refused file produces.
 */
package im.crisp.client.internal.chatui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import im.crisp.client.R;
import im.crisp.client.internal.util.DeviceUtils;
import im.crisp.client.internal.util.ThemeResources;
import im.crisp.client.support.ChatTest;
import im.crisp.client.support.StandIn;

/**
 * Attaching a file from the compose bar: the sheet, the picker result, the upload to the
 * stand-in's signed URL and the file message, against the stand-in servers.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest extends ChatTest {

    /** Authority of the documents app the picker returns files from. */
    private static final String PICKED = "im.crisp.client.test.picked";

    @Before
    public void setUpPicker() {
        Robolectric.setupContentProvider(PickedFiles.class, PICKED);
    }

    /** Writes a file where the documents app keeps its files, and returns its name. */
    private String pickable(String name, byte[] content) throws IOException {
        // The folder must match the one PickedFiles.file reads from, so a file written here can be
        // served under the same name.
        final File folder = new File(context.getCacheDir(), "picked");
        folder.mkdirs();
        Files.write(new File(folder, name).toPath(), content);
        return name;
    }

    /** Opens the attachment sheet, chooses "file" and returns the given file from the picker. */
    private void pick(Uri uri) {
        // The sheet is awaited until it shows and holds the file option, because clicking earlier
        // would find no view to click.
        view(R.id.crisp_sdk_attachment_button).performClick();
        StandIn.await("the attachment sheet", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.crisp_sdk_attachment_file) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.crisp_sdk_attachment_file).performClick();
        StandIn.await("the picker", () -> shadowOf(chat.get()).peekNextStartedActivityForResult() != null);
        final ShadowActivity.IntentForResult picker = shadowOf(chat.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The chosen URI comes back as the result of the picker intent the chat started, as a
        // picker app would return it.
        shadowOf(chat.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private boolean snackbar(String text) {
        // Searches the whole decor view, so a snackbar counts wherever it is attached in the
        // window.
        return contains(chat.get().getWindow().getDecorView(), text);
    }

    private static boolean contains(View view, String text) {
        // Matches only a shown TextView whose text equals the string exactly; otherwise the search
        // goes depth first through every child group.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The content of the file message the visitor sent, once the stand-in has it. */
    private static JsonObject sentFile(String sessionId) {
        // A one-element array lets the lambda store the found content for the return.
        final JsonObject[] file = new JsonObject[1];
        StandIn.await("the file message on the server", () -> {
            for (JsonElement message : StandIn.session(sessionId).getAsJsonArray("messages")) {
                // The first message of type file wins; earlier messages of other types are
                // skipped.
                if ("file".equals(message.getAsJsonObject().get("type").getAsString())) {
                    file[0] = message.getAsJsonObject().getAsJsonObject("content");
                    return true;
                }
            }
            return false;
        });
        return file[0];
    }

    private static byte[] download(JsonObject file) throws IOException {
        // Downloads from the url the server gave in the file message, so the comparison covers the
        // whole upload.
        try (InputStream in = new URL(file.get("url").getAsString()).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void pickedFileIsUploadedAndSent() throws Exception {
        final String sessionId = openChat();
        final byte[] content = "Order 1042: 2 items, 39.90 EUR".getBytes(StandardCharsets.UTF_8);
        final String name = pickable("receipt.txt", content);

        pick(Uri.parse("content://" + PICKED + "/" + name));

        final JsonObject file = sentFile(sessionId);
        assertEquals("receipt.txt", file.get("name").getAsString());
        assertEquals("text/plain", file.get("type").getAsString());
        assertArrayEquals(content, download(file));
        StandIn.await("the file row", () -> contains(view(R.id.crisp_sdk_fragment_messages), "receipt.txt"));
        StandIn.await("the attach button back", () -> StandIn.shown(view(R.id.crisp_sdk_attachment_button)));
    }

    @Test
    public void streamedFileIsUploadedWhole() throws Exception {
        final String sessionId = openChat();
        // 5 * 1024 * 1024 / 2 gives 2,621,440 bytes, and the fixed seed 7 makes the content the
        // same on each run.
        final byte[] content = new byte[5 * 1024 * 1024 / 2];
        new Random(7).nextBytes(content);
        final Uri uri = Uri.parse("content://" + PICKED + "/" + pickable("scan.txt", content));
        // A document streamed by its app, as from a cloud drive, does not tell how much can be read without blocking.
        shadowOf(context.getContentResolver()).registerInputStream(uri,
                Channels.newInputStream(Channels.newChannel(new ByteArrayInputStream(content))));

        pick(uri);

        assertArrayEquals(content, download(sentFile(sessionId)));
    }

    @Test
    public void photoFromTheCameraIsUploadedAsAnImage() throws Exception {
        final String sessionId = openChat();
        final Date before = new Date();
        view(R.id.crisp_sdk_attachment_button).performClick();
        StandIn.await("the attachment sheet", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.crisp_sdk_attachment_camera) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.crisp_sdk_attachment_camera).performClick();
        StandIn.await("the camera", () -> shadowOf(chat.get()).peekNextStartedActivityForResult() != null);
        final Intent camera = shadowOf(chat.get()).getNextStartedActivityForResult().intent;
        // The camera writes to the URI in EXTRA_OUTPUT, which must use the library's upload
        // authority.
        final Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(DeviceUtils.getUploadAuthority(context), photo.getAuthority());
        // The photo is named after the minute it was taken, with the day of the month.
        final SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd-HH-mm", Locale.ROOT);
        final String name = photo.getLastPathSegment();
        // Both the minute before the click and the current one are accepted, so a minute boundary
        // crossed during the test does not fail it.
        assertTrue(name, name.startsWith("IMG_" + minute.format(before) + '_') || name.startsWith("IMG_" + minute.format(new Date()) + '_'));
        try (OutputStream out = context.getContentResolver().openOutputStream(photo)) {
            // A few bytes are written as the photo through the same URI the camera was given.
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        // The result carries no data intent, because the photo is already at the output URI.
        shadowOf(chat.get()).receiveResult(camera, Activity.RESULT_OK, null);

        // The photo must reach the server typed image/jpeg.
        assertEquals("image/jpeg", sentFile(sessionId).get("type").getAsString());
        StandIn.await("the image row", () -> StandIn.shown(view(R.id.crisp_sdk_image_message)));
    }

    @Test
    public void tooLargeAndUnreadableFilesAreRefused() throws Exception {
        openChat();
        // Eleven MiB of zeros, which the test expects to be refused as too large.
        final String name = pickable("video.mp4", new byte[11 * 1024 * 1024]);

        pick(Uri.parse("content://" + PICKED + "/" + name));
        StandIn.await("the size snackbar", () -> snackbar(ThemeResources.ThemeStrings.getAttachAlertSize(context)));
        // One snackbar shows at a time: the next one is awaited once this one has gone.
        StandIn.await("the size snackbar to go", () -> !snackbar(ThemeResources.ThemeStrings.getAttachAlertSize(context)));

        pick(Uri.fromFile(new File(context.getCacheDir(), "picked/" + name)));
        StandIn.await("the access snackbar", () -> snackbar(context.getString(R.string.crisp_sdk_attachment_snackbar_error_access)));
    }

    /** The documents app of the device: serves the files of its cache folder with their name, type and size. */
    public static final class PickedFiles extends ContentProvider {

        private File file(Uri uri) {
            // The last path segment names the file inside the cache's picked folder.
            return new File(new File(getContext().getCacheDir(), "picked"), uri.getLastPathSegment());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            final File file = file(uri);
            final MatrixCursor cursor = new MatrixCursor(projection);
            final Object[] row = new Object[projection.length];
            // The cursor holds one row with a value for each requested column. Any column other
            // than the display name and the size receives the MIME type.
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case OpenableColumns.DISPLAY_NAME:
                        row[i] = file.getName();
                        break;
                    case OpenableColumns.SIZE:
                        row[i] = file.length();
                        break;
                    default:
                        row[i] = getType(uri);
                }
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only names ending in .txt are typed text/plain; every other name is video/mp4.
            return uri.getLastPathSegment().endsWith(".txt") ? "text/plain" : "video/mp4";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Files are opened read-only, which is all the upload needs.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
