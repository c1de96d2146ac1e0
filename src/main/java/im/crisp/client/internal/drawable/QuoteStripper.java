package im.crisp.client.internal.drawable;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

/**
 * Checks session segments and removes a matching pair of surrounding quotes.
 */
public final class QuoteStripper {

    private static final List<Character> QUOTE_CHARS = Arrays.asList(
            '\'',
            '"'
    );

    /**
     * Parses a session segment and removes the quote chars if any (i.e. `'` or `"`).
     *
     * @return The stripped string if valid.
     * @throws IllegalArgumentException The provided segment is not valid.
     */
    public static String stripQuotes(@NonNull final String segment) throws IllegalArgumentException {
        final int length = segment.length();
        final int lastIndex = length - 1;

        if (length == 0) {
            // Empty session segment, ignore
            throw new IllegalArgumentException("Trying to set empty session segment, ignoring...");
        }

        final char start = segment.charAt(0); // This one will always exist because length > 0
        final char end = segment.charAt(lastIndex);

        // If the string is quoted with a matching pair, remove the quotes
        if (QUOTE_CHARS.contains(start) && end == start) {
            // A single quote character or a bare pair of quotes would leave nothing after
            // stripping.
            if (length < 3) {
                // Nothing would remain once the quotes are removed
                throw new IllegalArgumentException("Session segment \"" + segment + "\" is empty after trimming quotes (' or \"), ignoring...");
            }

            // For example 'ab' gives ab.
            return segment.substring(1, lastIndex);
        }

        return segment;
    }
}
