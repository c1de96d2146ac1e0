/*
 * Drives one shared ExoPlayer for media items identified by URI and reports to at most one
 * PlaybackCallback, held weakly. Callers get the instance through getInstance, then play, pause,
 * resume or stop a URI. Commands for any URI other than the current item are ignored, except play,
 * which switches items, and resume, which reports ended. The player listener maps player states to
 * callback methods posted to the main thread. While playing, a Timer task posts the playback
 * position every 200 ms.
 */
package im.crisp.client.internal.drawable;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public final class MediaPlayerManager {

    private static MediaPlayerManager instance = null;

    /**
     * Set to null by release; getInstance treats that as the cue to build a new manager.
     */
    private ExoPlayer player;
    /**
     * One timer thread serves all position tasks; the timer itself is cancelled on release.
     */
    private final Timer positionTimer = new Timer();
    /**
     * The one scheduled position task, or null; startPositionUpdates cancels it before scheduling
     * another.
     */
    @Nullable private TimerTask positionTask;
    /**
     * Period between position reports in milliseconds, five reports per second.
     */
    private static final int UPDATE_INTERVAL_MS = 200;

    /** Reference to the `MediaItem` being played */
    @Nullable
    private MediaItem currentItem;

    /** Listener to the `ExoPlayer` for playback state changes */
    private final Player.Listener listener = new Player.Listener() {

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            // At the end, updates stop, the player pauses and seeks back to the default position,
            // so a later play of the same item starts over.
            if (playbackState == Player.STATE_ENDED) {
                stopPositionUpdates();
                player.pause();
                player.seekToDefaultPosition();
            }

            // Every state, ENDED included, is also forwarded to the callback on the main thread.
            dispatchState(playbackState);
        }

        @Override
        public void onIsPlayingChanged(final boolean isPlaying) {
            final PlaybackCallback callback = getCallback();
            // With no live callback, position updates are neither started nor stopped here.
            if (callback != null) {
                AppExecutors.postToMain(
                        () -> callback.onIsPlayingChanged(isPlaying)
                );
                if (isPlaying) {
                    startPositionUpdates(callback);
                } else {
                    stopPositionUpdates();
                }
            }
        }
    };

    /** Weak reference to the current `PlaybackCallback` */
    @Nullable
    private WeakReference<PlaybackCallback> callbackRef;

    private MediaPlayerManager(@NonNull final Context context) {
        player = new ExoPlayer.Builder(context).build();
        player.addListener(listener);
    }

    /*
     * Singleton
     */

    @NonNull
    public static MediaPlayerManager getInstance(@NonNull final Context context) {
        // A released manager (player null) is replaced rather than reused, which also gives a
        // fresh Timer, since a cancelled Timer cannot schedule again.
        if (instance == null || instance.player == null) {
            instance = new MediaPlayerManager(context);
        }
        return instance;
    }

    public static void release() {
        if (instance != null) {
            // Cancels the task, then the timer thread; the player is released and nulled so the
            // next getInstance rebuilds.
            instance.stopPositionUpdates(); // Stop updates before releasing
            instance.positionTimer.cancel();
            if (instance.player != null) {
                instance.player.removeListener(instance.listener);
                instance.player.release();
                instance.player = null;
            }
        }
    }

    @Nullable
    private PlaybackCallback getCallback() {
        // Null when no callback was set, stop cleared it, or it was garbage-collected.
        return (callbackRef != null) ? callbackRef.get() : null;
    }

    /**
     * Notifies the callback that playback has ended
     */
    private void notifyEnded(@NonNull final PlaybackCallback callback) {
        dispatchStateTo(Player.STATE_ENDED, callback);
    }

    /*
     * Callback
     */

    private void dispatchState(@Player.State final int playbackState) {
        final PlaybackCallback callback = getCallback();
        if (callback != null) {
            AppExecutors.postToMain(
                    () -> dispatchStateTo(playbackState, callback)
            );
        }
    }

    private void dispatchStateTo(@Player.State final int playbackState, @NonNull final PlaybackCallback callback) {
        // BUFFERING is reported as paused and READY as resumed, whether or not playback is
        // actually running; states not listed are dropped.
        switch (playbackState) {
            case Player.STATE_ENDED:
                callback.onEnded();
                break;
            case Player.STATE_IDLE:
                callback.onStop();
                break;
            case Player.STATE_BUFFERING:
                callback.onPaused();
                break;
            case Player.STATE_READY:
                callback.onResumed();
                break;
        }
    }

    /*
     * Position Updates
     */

    private void startPositionUpdates(@NonNull final PlaybackCallback callback) {
        stopPositionUpdates(); // Ensure no duplicate timers
        positionTask = new TimerTask() {

            @Override
            public void run() {
                // The timer runs on its own thread, so the position read is posted to the main
                // thread; the null check covers a release between posting and running.
                AppExecutors.postToMain(
                        () -> {
                            if (player != null) {
                                callback.onPositionChanged(player.getCurrentPosition());
                            }
                        }
                );
            }
        };
        // First run at once (delay 0), then every 200 ms.
        positionTimer.schedule(positionTask, 0, UPDATE_INTERVAL_MS);
    }

    private void stopPositionUpdates() {
        if (positionTask != null) {
            positionTask.cancel();
            positionTask = null;
        }
    }

    /*
     * Media Playback
     */

    public void play(@NonNull final Uri unprocessedUri, @NonNull final PlaybackCallback callback) {
        play(unprocessedUri, callback, 1.f);
    }

    public void play(@NonNull final Uri unprocessedUri, @NonNull final PlaybackCallback callback, final float speed) {
        final MediaItem item = MediaItem.fromUri(unprocessedUri);
        // Items built from the same URI compare equal; the first call, with currentItem null,
        // always counts as new.
        final boolean isNewItem = !item.equals(currentItem);

        // Every play binds the given callback, also when it resumes the current item, since stop
        // may have cleared the earlier callback or it may have been collected.
        callbackRef = new WeakReference<>(callback);
        if (isNewItem) {
            player.stop();
            player.clearMediaItems();

            currentItem = item;

            player.setMediaItem(item);
            // Runs after currentItem is updated, because setSpeed only applies to the current
            // item.
            setSpeed(unprocessedUri, speed);
            // Setting playWhenReady before prepare starts playback as soon as the item is ready.
            player.setPlayWhenReady(true);
            player.prepare();
        } else {
            // Same item: continues from the current position, or from the start after the listener
            // reset an ended item.
            player.play();
        }
    }

    public void pause(@NonNull final Uri unprocessedUri) {
        final MediaItem item = MediaItem.fromUri(unprocessedUri);
        if (item.equals(currentItem)) {
            player.pause();
        }
    }

    public void setSpeed(@NonNull final Uri unprocessedUri, final float speed) {
        final MediaItem item = MediaItem.fromUri(unprocessedUri);
        if (item.equals(currentItem)) {
            player.setPlaybackSpeed(speed);
        }
    }

    public void resume(@NonNull final Uri unprocessedUri, @NonNull final PlaybackCallback callback) {
        final MediaItem item = MediaItem.fromUri(unprocessedUri);
        if (item.equals(currentItem)) {
            callbackRef = new WeakReference<>(callback); // Set new callback reference
            // Rebinds a callback and syncs it directly on the calling thread, not via postToMain;
            // position updates restart only if playing.
            dispatchStateTo(player.getPlaybackState(), callback); // Update UI state immediately
            boolean isPlaying = player.isPlaying();
            callback.onIsPlayingChanged(isPlaying);
            if (isPlaying) {
                startPositionUpdates(callback);
            }
        } else {
            // Any other URI is reported as ended, so its UI shows the finished state.
            notifyEnded(callback);
        }
    }

    public void stop(@NonNull final Uri unprocessedUri, @NonNull final PlaybackCallback callback) {
        final MediaItem item = MediaItem.fromUri(unprocessedUri);
        if (item.equals(currentItem)) {
            // The player keeps running; this only ends position reporting, tells this callback
            // playback ended and drops the reference, so later listener events reach no callback.
            stopPositionUpdates();
            notifyEnded(callback);
            callbackRef = null;
        }
    }

    /* Listeners */

    public interface PlaybackCallback {
        /**
         * Listener-driven calls arrive on the main thread, while resume and stop call these
         * methods directly on the caller's thread.
         */
        void onPaused();
        void onResumed();
        void onIsPlayingChanged(final boolean isPlaying);
        void onEnded();
        void onStop();
        void onPositionChanged(long positionMs);
    }
}
