/*
 * Forwards SDK log calls to android.util.Log. Throwables go out at error priority with their own
 * message as the text, and each other Level is mapped to the matching Log priority.
 */
package im.crisp.client.internal.util;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Logger;

/**
 * {@link Logger} that bubbles messages up to {@link Log}'s internal logging system.
 */
public final class AndroidLogger implements Logger {

  @Override
  public void log(
    @Nullable String tag,
    @NonNull Throwable throwable
  ) {
    Log.e(tag, throwable.getMessage(), throwable);
  }

  @Override
  public void log(
    @NonNull Level level,
    @Nullable String tag,
    @NonNull String message
  ) {
    switch (level) {
      // ASSERT falls through to ERROR, so assertions are written with Log.e.
      case ASSERT:
      case ERROR:
        Log.e(tag, message);
        break;
      case WARN:
        Log.w(tag, message);
        break;
      case INFO:
        Log.i(tag, message);
        break;
      case DEBUG:
        Log.d(tag, message);
        break;
      case VERBOSE:
        Log.v(tag, message);
        break;
    }
  }

}
