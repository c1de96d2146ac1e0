/*
 * Holds process-wide static executors: a handler bound to the main looper for UI work, and three
 * background executors. Tasks on the I/O executor, and separately on the serial executor, run one
 * at a time in the order submitted, each executor on its own thread, so the two queues never block
 * each other. The cached pool runs tasks in parallel, reusing idle threads. MediaPlayerManager
 * posts its playback callbacks through postToMain.
 */
package im.crisp.client.internal.drawable;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class AppExecutors {

    /** Handler associated to the main thread's looper */
    private static final Handler MAIN_HANDLER = HandlerCompat.createAsync(Looper.getMainLooper());

    public static boolean postToMain(@NonNull final Runnable task) {
        // Returns false when the main looper is quitting and the task was not queued.
        return MAIN_HANDLER.post(task);
    }

    public static boolean postToMainDelayed(@NonNull final Runnable task, final long delay) {
        return MAIN_HANDLER.postDelayed(task, delay);
    }

    /*
     * I/O Executor
     */

    /** Single-thread executor for background tasks */
    private static final ExecutorService IO_EXECUTOR = Executors.newSingleThreadExecutor();

    public static Future<?> submitIo(@NonNull final Runnable task) {
        return IO_EXECUTOR.submit(task);
    }

    /*
     * Serial Executor
     */

    /** Executor for any serial background task */
    private static final ExecutorService SERIAL_EXECUTOR = Executors.newSingleThreadExecutor();

    public static Future<?> submitSerial(@NonNull final Runnable task) {
        return SERIAL_EXECUTOR.submit(task);
    }

    /*
     * Cached Executor
     */

    /** Arbitrary cached thread pool */
    private static final ExecutorService CACHED_EXECUTOR = Executors.newCachedThreadPool();

    public static Future<?> submitCached(@NonNull final Runnable task) {
        return CACHED_EXECUTOR.submit(task);
    }
}
