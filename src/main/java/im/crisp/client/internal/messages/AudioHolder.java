package im.crisp.client.internal.messages;

import android.content.Context;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.drawable.ColorUtils;
import im.crisp.client.internal.drawable.MediaPlayerManager;
import im.crisp.client.internal.form.AudioMessage;
import im.crisp.client.internal.util.StringUtils;
import im.crisp.client.internal.util.ThemeResources.ThemeColor;

/**
 * Chat row for an audio message: a play/pause button, a progress bar and the time. Playback goes
 * through the shared media player, which keeps playing while the row is off screen; the row
 * reconnects to it when it is attached again.
 */
final class AudioHolder extends MessageViewHolder implements MediaPlayerManager.PlaybackCallback {

    private final MaterialButton playButton;
    private final ProgressBar progressBar;
    private final TextView timeText;

    /**
     * Identifies this row's audio to the shared player. It is null until the first bind, and the
     * player calls are skipped until then.
     */
    private Uri uri;
    /**
     * In seconds, as the message gives it.
     */
    private int duration;
    /**
     * Follows the state the player reports, so a click knows whether to pause or play.
     */
    private boolean isPlaying;

    AudioHolder(@NonNull View itemView) {
        super(itemView);

        playButton = itemView.findViewById(R.id.crisp_sdk_message_audio_play);
        progressBar = itemView.findViewById(R.id.crisp_sdk_message_audio_progress);
        timeText = itemView.findViewById(R.id.crisp_sdk_message_audio_time);

        applyTheme(itemView.getContext());

        playButton.setOnClickListener(v -> {
            // The callback is held weakly by the player, and this holder is kept by the list.
            MediaPlayerManager player = MediaPlayerManager.getInstance(v.getContext().getApplicationContext());
            if (isPlaying) {
                player.pause(uri);
            } else {
                player.play(uri, this);
            }
        });
    }

    @Override
    protected void applyTheme(@NonNull Context context) {
        super.applyTheme(context);

        // Card uses the regular theme color, contents the reverse one
        ThemeColor colors = ThemeColor.getThemeColor();
        int regularColor = colors.getRegular(context);
        int reverseColor = colors.getReverse(context);
        // A single-color list, so the same tint applies in every state.
        ColorStateList reverseList = ColorUtils.solidColorStateList(reverseColor);

        ((CardView) contentContainer).setCardBackgroundColor(regularColor);
        playButton.setIconTint(reverseList);
        progressBar.setProgressTintList(reverseList);
        progressBar.setProgressBackgroundTintList(reverseList);
        progressBar.setIndeterminateTintList(reverseList);
        timeText.setTextColor(reverseColor);
    }

    /**
     * Shows the message at rest. When the row is attached, reconnectPlayer syncs it with the player.
     */
    void bind(@NonNull AudioMessage audioMessage) {
        // The URL goes to the player as a Uri built from its full string form.
        uri = Uri.parse(audioMessage.getUrl().toExternalForm());
        // The duration is in seconds, while the player reports milliseconds.
        duration = audioMessage.getDuration();
        // The maximum is in milliseconds so it matches the positions from the player: 90 seconds
        // gives 90000.
        progressBar.setMax(duration * 1000);
        // Resets a recycled row: not playing, no progress, and the full duration shown.
        showStopped();
    }

    /**
     * Reconnects the row to the player: if this audio is the one loaded, the row shows its state
     * and position, otherwise the row is told it has ended.
     */
    void reconnectPlayer() {
        if (uri != null) {
            MediaPlayerManager.getInstance(itemView.getContext().getApplicationContext()).resume(uri, this);
        }
    }

    /**
     * Disconnects the row from the player; the audio itself goes on playing.
     */
    void disconnectPlayer() {
        if (uri != null) {
            MediaPlayerManager.getInstance(itemView.getContext().getApplicationContext()).stop(uri, this);
        }
    }

    private void showStopped() {
        isPlaying = false;
        playButton.setIconResource(android.R.drawable.ic_media_play);
        progressBar.setIndeterminate(false);
        progressBar.setProgress(0);
        timeText.setText(StringUtils.formatDuration(duration));
    }

    /**
     * Buffering: the position is unknown until the player is ready.
     */
    @Override
    public void onPaused() {
        progressBar.setIndeterminate(true);
    }

    @Override
    public void onResumed() {
        progressBar.setIndeterminate(false);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // Stored so the next click pauses or plays to match.
        this.isPlaying = isPlaying;
        playButton.setIconResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    @Override
    public void onEnded() {
        showStopped();
    }

    @Override
    public void onStop() {
        // A stop from the player resets the row the same way an end does.
        showStopped();
    }

    @Override
    public void onPositionChanged(long positionMs) {
        // The position is in milliseconds, the same unit as the maximum set in bind.
        progressBar.setProgress((int) positionMs);
        // The time is passed in whole seconds: 61500 ms becomes 61.
        timeText.setText(StringUtils.formatDuration(positionMs / 1000));
    }
}
