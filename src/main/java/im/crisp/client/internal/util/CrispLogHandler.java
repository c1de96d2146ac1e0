package im.crisp.client.internal.util;

import android.util.Log;

import im.crisp.client.external.Crisp;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * A {@link Handler} that forwards received log records to the Crisp logger, mapping their levels.
 */
public final class CrispLogHandler extends Handler {

  /**
   * Fills the parameters of a record into its message.
   */
  private static final Formatter MESSAGE_FORMATTER = new SimpleFormatter();

  /**
   * Install a new root handler, replacing the current one.
   * This removes any and all handler that are currently attached onto the root logger.
   *
   * @param newHandler The new handler to install as root handler.
   */
  public static void installRootHandler(Handler newHandler) {
    // Every handler on the root logger is removed first, so records are not also printed by the
    // default handlers.
    Logger rootLogger = LogManager.getLogManager().getLogger("");
    for (Handler handler : rootLogger.getHandlers()) {
      rootLogger.removeHandler(handler);
    }
    LogManager.getLogManager().getLogger("").addHandler(newHandler);
  }

  @Override
  public void publish(LogRecord record) {
    if (super.isLoggable(record)) {
      String tag = record.getLoggerName();
      // Keeps only the last 30 characters, so the most specific end of a long logger name is kept.
      // An anonymous logger has no name, and its records go out without a tag.
      if (tag != null && tag.length() > 30) {
        tag = tag.substring(tag.length() - 30);
      }
      try {
        // Levels that do not map to a Crisp level give null and the record is dropped.
        im.crisp.client.external.Logger.Level logLevel = im.crisp.client.external.Logger.Level.fromJavaLevel(record.getLevel());
        if (logLevel != null) {
          Crisp.log(logLevel, tag, MESSAGE_FORMATTER.formatMessage(record));
          if (record.getThrown() != null) {
            // The stack trace goes out as a second log entry at the same level as the message.
            Crisp.log(logLevel, tag, Log.getStackTraceString(record.getThrown()));
          }
        }
      } catch (RuntimeException exception) {
        Crisp.log(im.crisp.client.external.Logger.Level.ERROR, "AndroidLoggingHandler", "Error logging message (cause: " + exception.getLocalizedMessage() + ')');
      }
    }
  }

  @Override
  public void flush() {
  }

  @Override
  public void close() {
  }

}
