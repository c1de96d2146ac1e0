/*
 * Static text helpers used for display: underlining, whitespace cleanup, first-name extraction,
 * URL parsing, duration formatting, and email and phone checks.
 */
package im.crisp.client.internal.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;
import im.crisp.client.external.Crisp;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringUtils {

    private static final String SPACES_REGEX = " +";

    private static final String TABS_REGEX = "\\t+";

    private static final Pattern NEWLINES_PATTERN = Pattern.compile("\\n+");

    @Nullable
    public static SpannableString underline(@Nullable String value) {
        if (value == null) {
            return null;
        }
        final SpannableString spannableString = new SpannableString(value);
        // The span covers the whole string, from index 0 to its length.
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
        return spannableString;
    }

    @NonNull
    public static String normalizeText(@NonNull String original) {
        // Trimming comes first, so whitespace at both ends is dropped. Runs of spaces, and then
        // runs of tabs, each become one space. After that, each run of newlines is rebuilt as one
        // newline, or two when the run has two or more. Example: "a\n\n\nb" becomes "a\n\nb".
        original = original.trim();
        original = original.replaceAll(SPACES_REGEX, " ");
        original = original.replaceAll(TABS_REGEX, " ");
        int prevNewlinesEndIndex = 0;
        final StringBuilder result = new StringBuilder();
        final Matcher matcher = NEWLINES_PATTERN.matcher(original);
        while (matcher.find()) {
            final int newlinesStartIndex = matcher.start();
            final int newlinesEndIndex = matcher.end();
            final int newlinesLength = newlinesEndIndex - newlinesStartIndex;
            // This copies the text between the previous newline run and this one, then appends the
            // shortened run.
            result.append(original.substring(prevNewlinesEndIndex, newlinesStartIndex)).append(newlinesLength >= 2 ? "\n\n" : "\n");
            prevNewlinesEndIndex = newlinesEndIndex;
        }
        // The text after the last newline run, or the whole string if there is none, is appended
        // here.
        return result.append(original.substring(prevNewlinesEndIndex)).toString();
    }

    @NonNull
    public static String getFirstName(@NonNull Context context, @Nullable String nickname) {
        final String defaultFirstName = context.getString(R.string.crisp_sdk_operator_firstname_default);
        if (nickname == null) {
            return defaultFirstName;
        }
        // split drops trailing empty strings, so a nickname made only of spaces, such as "   ",
        // gives an empty array and the default name. A leading space, as in " Bob", makes names[0]
        // an empty string.
        final String[] names = nickname.split(" ");
        if (names.length == 0) {
            return defaultFirstName;
        }
        return names[0];
    }

    @Nullable
    public static URL toUrl(@Nullable String urlAsString) {
        try {
            return new URL(urlAsString);
        } catch (MalformedURLException exception) {
            // A malformed string is logged and null is returned instead of an exception.
            Crisp.logError(Crisp.TAG, exception);
        }
        return null;
    }

    @NonNull
    public static String formatDuration(long duration) {
        // The input is in seconds and is formatted as minutes:seconds, with seconds padded to two
        // digits and minutes not capped. Example: 3725 gives 62 minutes and 5 seconds, written
        // "62:05".
        final long seconds = duration % 60;
        final StringBuilder durationString = new StringBuilder(4).append(duration / 60).append(':');
        if (seconds < 10) {
            durationString.append('0');
        }
        return durationString.append(seconds).toString();
    }

    public static boolean isEmail(@Nullable String email) {
        // matches requires the whole string to fit the pattern, not just a part of it.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isPhone(@Nullable String phone) {
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }

}
