package im.crisp.client.internal.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.bus.ChatEventBus;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * {@link TextWatcher} that debounces the typing state and text updates, and hides the given view
 * while the text is blank.
 */
public final class DebouncedTextWatcher implements TextWatcher {

  /**
   * Debounce delay, in milliseconds.
   */
  private static final int DEBOUNCE_DELAY_MS = 1300;

  /**
   * View reference. It will be made visible or gone according to its text value.
   */
  private final View view;

  /**
   * Whitespace matching pattern.
   */
  private final Pattern whitespacePattern = Pattern.compile("\\s");

  /**
   * Whitespace regex for matching strings. Useful for {@link String#replaceAll(String, String)}.
   */
  private final String whitespaceRegex = "\\s+";

  /**
   * Last text that was committed to be "sent". Used to prevent repeat identical entries.
   */
  private String lastSentText;

  /**
   * Text that was removed.
   */
  private String removedText;

  /**
   * Text that was inserted.
   */
  private String insertedText;

  /**
   * Used to debounce the typing state updates.
   */
  private final Timer typingTimer = new Timer();

  /**
   * {@link TimerTask} used for {@link #typingTimer}.
   */
  private TimerTask typingTask;

  /**
   * Used to debounce the session reference updates.
   */
  private final Timer draftTimer = new Timer();

  /**
   * {@link TimerTask} used for {@link #draftTimer}.
   */
  private TimerTask draftTask;

  /**
   * Whether the text is sent along with the typing state.
   */
  private boolean sendEnabled;

  /**
   * The view is hidden whenever the text is blank; sendEnabled decides whether the draft text
   * itself is sent.
   */
  public DebouncedTextWatcher(@NonNull View view, boolean sendEnabled) {
    this.view = view;
    this.sendEnabled = sendEnabled;
  }

  /**
   * Cancelling the pending task makes only the last change within 1300 ms fire. sendEnabled is
   * read when the task runs, not when it is scheduled.
   */
  private void scheduleTyping(@Nullable String text, boolean state) {
    if (typingTask != null) {
      typingTask.cancel();
      typingTask = null;
    }

    typingTask = new TimerTask() {
      @Override
      public void run() {
        ChatEventBus.getInstance().sendTypingState(
          sendEnabled ? text : null,
          state
        );
      }
    };

    // Tasks run on the Timer thread, not on the UI thread.
    typingTimer.schedule(typingTask, DEBOUNCE_DELAY_MS);
  }

  private void scheduleDraftSave(@Nullable String text) {
    if (draftTask != null) {
      draftTask.cancel();
      draftTask = null;
    }

    draftTask = new TimerTask() {
      @Override
      public void run() {
        ChatEventBus.getInstance().setSessionTextarea(text);
      }
    };

    draftTimer.schedule(draftTask, DEBOUNCE_DELAY_MS);
  }

  public void setSendEnabled(boolean enabled) {
    this.sendEnabled = enabled;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Stores the text about to be replaced; afterTextChanged uses it to detect whether whitespace
    // was removed.
    removedText = s.subSequence(start, start + count).toString();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    insertedText = s.subSequence(start, start + count).toString();
  }

  @Override
  public void afterTextChanged(Editable s) {
    String text = s.toString();
    String normalizedText = StringUtils.normalizeText(text);
    boolean isBlank = normalizedText.isEmpty();

    view.setVisibility(isBlank ? View.GONE : View.VISIBLE);

    // For blank text, the empty state is sent only once, after something non-blank was sent
    // before.
    if (isBlank) {
      if (lastSentText != null) {
        lastSentText = null;
        scheduleTyping(null, false);
      }
    } else {
      // The draft is sent only at word boundaries, when whitespace was added or removed. For
      // example, typing "hi " sends "hi".
      boolean hasWhitespaceRemoved = whitespacePattern.matcher(removedText).find();
      boolean hasWhitespaceInserted = whitespacePattern.matcher(insertedText).find();
      if (hasWhitespaceRemoved || hasWhitespaceInserted) {
        String clean = normalizedText.replaceAll(whitespaceRegex, " ");
        if (!clean.equals(lastSentText)) {
          lastSentText = clean;
          scheduleTyping(clean, true);
        }
      }
    }

    // The session reference is debounced on every change, whitespace or not, and gets the raw
    // text.
    scheduleDraftSave(text);
  }

}
