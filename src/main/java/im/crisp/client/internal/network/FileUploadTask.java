/*
 * Uploads the content behind an Android content Uri to a URL with an HTTP PUT on a background
 * thread, then reports the outcome on the main thread through Callback. doInBackground opens the
 * content, sets the headers (including the given length and MIME type) and copies the data in
 * chunks of up to one MiB. It turns the outcome into one status code: the server's response code,
 * or one of the task's own codes for a missing context, inaccessible content, cancellation or an
 * I/O failure. onPostExecute maps that code to onSuccess or onError, and a cancelled run reports
 * through onCancelled instead. The context and callback are held weakly, so a pending upload does
 * not keep them alive.
 */
package im.crisp.client.internal.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.util.DeviceUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronous task that uploads a file to some destination streaming by chunks
 */

public class FileUploadTask extends AsyncTask<Void, Void, Integer> {

    public static final int HTTP_OK = 200;

    public static final int HTTP_NOT_FOUND = 404;

    /**
     * STATUS_NO_CONTEXT, STATUS_CANCELLED and STATUS_IO_ERROR are delivered to Callback.onError
     * alongside real HTTP codes such as 404, so a callback cannot tell them apart from server
     * responses by range alone.
     */
    public static final int STATUS_NO_CONTEXT = 452;

    public static final int STATUS_CANCELLED = 499;

    public static final int STATUS_IO_ERROR = 512;

    /**
     * 1024 * 1024 = 1,048,576 bytes; one buffer of this size is allocated per run and reused for
     * every read.
     */
    private static final int MAX_CHUNK = 1024 * 1024;

    private final WeakReference<Context> contextRef;

    private final WeakReference<Callback> callbackRef;

    private final Uri uri;

    private final URL url;

    private final String mimeType;

    /**
     * Sent as the Content-Length header exactly as given; the copy loop streams until end of input
     * without comparing against it.
     */
    private final int contentLength;

    public FileUploadTask(@NonNull Context context, @NonNull Uri uri, @NonNull URL url,
                          @NonNull String mimeType, int contentLength,
                          @NonNull Callback callback) {
        contextRef = new WeakReference<>(context);
        this.uri = uri;
        this.url = url;
        this.mimeType = mimeType;
        this.contentLength = contentLength;
        callbackRef = new WeakReference<>(callback);
    }

    @Override
    protected Integer doInBackground(Void[] args) {
        final Context context;
        // If the context was already collected, nothing is opened and 452 reaches onPostExecute,
        // which passes it to onError.
        if ((context = contextRef.get()) == null) {
            return STATUS_NO_CONTEXT;
        }
        Integer responseCode;

        InputStream inputStream = null;

        OutputStream outputStream =  null;
        HttpURLConnection conn = null;
        try {
            inputStream = context.getContentResolver().openInputStream(uri);
            if (inputStream == null) {
                // Content could not be opened, report it as not found
                return HTTP_NOT_FOUND;
            }
            // The connection is only opened after the input stream exists, so unreadable content
            // never starts a request.
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("PUT");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Disposition", "attachment");
            conn.setRequestProperty("Content-Length", Integer.toString(contentLength));
            conn.setRequestProperty("Content-Type", mimeType);
            conn.setRequestProperty("User-Agent", DeviceUtils.getUserAgent());

            outputStream = conn.getOutputStream();
            // Reads up to a chunk at a time until the end of the stream, whatever available()
            // reports: streamed content may report 0 before the end.
            byte[] buffer = new byte[MAX_CHUNK];
            int bytesRead = inputStream.read(buffer, 0, MAX_CHUNK);
            // read returns -1 at end of stream, which ends the loop; a cancel request stops it
            // after the current chunk, leaving the request body short.
            while (bytesRead > 0 && !isCancelled()) {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer, 0, MAX_CHUNK);
            }

            outputStream.flush();

            // On cancellation the server's response is never read; AsyncTask then delivers the
            // result to onCancelled rather than onPostExecute.
            responseCode = isCancelled() ? STATUS_CANCELLED : conn.getResponseCode();

        } catch (FileNotFoundException | SecurityException e) {
            // File can not be accessed
            return HTTP_NOT_FOUND;
        } catch (IOException | IllegalStateException e) {
            // Connection, write and response-read failures all collapse into 512 here instead of
            // propagating out of the task.
            responseCode = STATUS_IO_ERROR;
        } finally {
            // The finally block also runs on the early HTTP_NOT_FOUND returns, so streams are
            // closed on every path; close failures are only logged and never change the returned
            // code.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    Crisp.logError(Crisp.TAG, ioe);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ioe) {
                    Crisp.logError(Crisp.TAG, ioe);
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return responseCode;
    }

    @Override
    protected void onPostExecute(Integer responseCode) {
        // If the callback has been garbage-collected, the result is dropped without notice.
        final Callback callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            // Only exactly 200 counts as success; a 201 or 204 from the server goes to onError.
            if (responseCode == HTTP_OK) {
                callback.onSuccess();
            } else {
                callback.onError(responseCode);
            }
        }
    }

    @Override
    protected void onCancelled() {
        // Called on the main thread in place of onPostExecute once cancel was requested, even if
        // doInBackground finished its upload.
        final Callback callback = callbackRef != null ? callbackRef.get() : null;
        if (callback != null) {
            callback.onError(STATUS_CANCELLED);
        }
    }

    /**
     * Exactly one of the two methods is called per finished task, on the main thread, and only if
     * the callback is still reachable.
     */
    public interface Callback {
        void onSuccess();
        void onError(int code);
    }
}
