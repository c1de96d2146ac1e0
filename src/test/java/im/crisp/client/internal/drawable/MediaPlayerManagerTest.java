/*
 * Plays a generated silent WAV through MediaPlayerManager, pauses and stops it for one
 * PlaybackCallback row, then plays it again for a second row and waits for that row to see it
 * start. Row records what the player reports through onIsPlayingChanged, and its other callbacks
 * do nothing. The player is released after each test.
 */
package im.crisp.client.internal.drawable;

import android.net.Uri;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import im.crisp.client.support.StandIn;

/**
 * Playing audio messages through the shared player.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerManagerTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs after every test, even one that fails partway, so the player is released each time.
     */
    @After
    public void releasePlayer() {
        MediaPlayerManager.release();
    }

    @Test
    public void playingTheSameAudioAgainAfterStopReportsToTheNewRow() throws IOException {
        // Thirty seconds of audio keeps it from ending during the test.
        final Uri audio = Uri.fromFile(silence(folder.newFile("note.wav"), 30));
        final MediaPlayerManager player = MediaPlayerManager.getInstance(RuntimeEnvironment.getApplication());
        final Row first = new Row();
        final Row second = new Row();

        player.play(audio, first);
        StandIn.await("the audio to play", () -> first.started);
        player.pause(audio);
        StandIn.await("the audio to pause", () -> !first.playing);
        // The first row lets go of the player, then another row plays the same audio.
        player.stop(audio, first);
        // The second row only sees the audio start if the player reports to the row given in the
        // latest play call, after the first row has stopped.
        player.play(audio, second);

        StandIn.await("the second row to show the audio playing", () -> second.started);
    }

    /** Writes a WAV file of the given seconds of silence: 8 kHz, mono, 16 bits. */
    private static File silence(File file, int seconds) throws IOException {
        // 8000 samples a second of 2 bytes each, so 30 seconds give 480000 data bytes after the
        // 44-byte header.
        final int data = 8000 * 2 * seconds;
        final ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus data, the file length minus 8; the fmt chunk is 16 bytes: PCM
        // format 1, 1 channel, 8000 Hz, 16000 bytes a second, 2-byte frames, 16 bits. The samples
        // stay zero because allocate fills the buffer with zeros.
        wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        Files.write(file.toPath(), wav.array());
        return file;
    }

    private static final class Row implements MediaPlayerManager.PlaybackCallback {
        /** Whether the row shows the audio playing, and whether it ever did; the audio may end quickly. */
        boolean playing;
        boolean started;

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            playing = isPlaying;
            // started only ever turns true, so a play that has already stopped by the next poll
            // still counts.
            started |= isPlaying;
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onResumed() {
        }

        @Override
        public void onEnded() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onPositionChanged(long positionMs) {
        }
    }
}
