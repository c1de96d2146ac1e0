package im.crisp.client.external;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Implement this interface to receive logging callbacks
 * from the SDK.
 */
public interface Logger {
    /**
     * Custom log of the SDK.
     *
     * @param tag     Used to identify the source of a log message.
     * @param message The message you would like logged.
     * @param level   The level of this log in terms of severity.
     */
    void log(@NonNull Level level, @Nullable String tag, @NonNull String message);

    /**
     * Exception log of the SDK.
     *
     * @param tag Used to identify the source of a log message.
     * @param t   The thrown error.
     */
    void log(@Nullable String tag, @NonNull Throwable t);

    /**
     * Logging level of the SDK.
     */
    enum Level {
        /**
         * Higher numbers mean more severe; the values match android.util.Log priorities.
         */
        ASSERT(7),
        ERROR(6),
        WARN(5),
        INFO(4),
        DEBUG(3),
        VERBOSE(2);

        private final int level;

        Level(final int level) {
            this.level = level;
        }

        /**
         * Maps a {@link java.util.logging.Level} to the equivalent {@link Level}.
         *
         * @param level Log level
         * @return Equivalent level or null if {@link java.util.logging.Level#OFF}.
         */
        @Nullable
        public static Level fromJavaLevel(@NonNull final java.util.logging.Level level) {
            // java.util.logging uses OFF as Integer.MAX_VALUE, SEVERE 1000, WARNING 900, INFO 800,
            // and ALL as Integer.MIN_VALUE.
            final int intLevel = level.intValue();
            if (intLevel == Integer.MAX_VALUE) {
                // OFF maps to null, so callers must handle a missing level.
                return null;
            } else if (intLevel >= 1000) {
                // Nothing maps to ASSERT, so a round trip from ASSERT returns ERROR.
                return Level.ERROR;
            } else if (intLevel >= 900) {
                return Level.WARN;
            } else if (intLevel >= 800) {
                return Level.INFO;
            } else if (intLevel > Integer.MIN_VALUE) {
                // CONFIG, FINE, FINER and FINEST (700 down to 300) all collapse to DEBUG; only ALL
                // yields VERBOSE.
                return Level.DEBUG;
            } else {
                return Level.VERBOSE;
            }
        }

        /**
         * Get level int for level filtering.
         *
         * @return Level as int
         */
        public final int getLevel() {
            return level;
        }

        /**
         * Checks whether this level is the same as or more verbose than the check level.
         *
         * @param level Level to check
         * @return true if this level is the same or more verbose
         */
        public final boolean isAtLeast(@NonNull final Level level) {
            // Lower numbers are more verbose: DEBUG(3).isAtLeast(INFO(4)) is true, while
            // WARN(5).isAtLeast(INFO(4)) is false.
            return getLevel() <= level.getLevel();
        }

        @NonNull
        @Override
        public String toString() {
            switch (this) {
                case ASSERT:
                    return "ASSERT";
                case ERROR:
                    return "ERROR";
                case INFO:
                    return "INFO";
                case DEBUG:
                    return "DEBUG";
                case VERBOSE:
                    return "VERBOSE";
                // WARN falls to the default branch, so any unlisted constant also prints as
                // "WARN".
                default:
                    return "WARN";
            }
        }

        /**
         * Maps the level to the equivalent {@link java.util.logging.Level}
         *
         * @return Equivalent java.util log level.
         */
        @NonNull
        public final java.util.logging.Level toJavaLevel() {
            switch (this) {
                case ASSERT:
                case ERROR:
                    // ASSERT and ERROR both become SEVERE, so this mapping loses the distinction.
                    return java.util.logging.Level.SEVERE;
                case INFO:
                    return java.util.logging.Level.INFO;
                case DEBUG:
                    return java.util.logging.Level.FINEST;
                case VERBOSE:
                    return java.util.logging.Level.ALL;
                default:
                    return java.util.logging.Level.WARNING;
            }
        }

        /**
         * Maps the level to the equivalent {@link HttpLoggingInterceptor.Level}
         *
         * @return Equivalent OkHttp log level.
         */
        @NonNull
        public final HttpLoggingInterceptor.Level toHttpLevel() {
            // Only INFO and more verbose levels log HTTP traffic; DEBUG and VERBOSE include
            // request and response bodies.
            switch (this) {
                case INFO:
                    return HttpLoggingInterceptor.Level.BASIC;
                case DEBUG:
                case VERBOSE:
                    return HttpLoggingInterceptor.Level.BODY;
                default:
                    return HttpLoggingInterceptor.Level.NONE;
            }
        }
    }
}
