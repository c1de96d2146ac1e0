package im.crisp.client.internal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.pm.PackageInfoCompat;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.outgoing.EventType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public final class DeviceUtils {

  /**
   * {@link SimpleDateFormat} for timestamps.
   */
  @SuppressLint("SimpleDateFormat")
  private final static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm");

  /**
   * Suffix for the file provider authority used for uploads.
   */
  private static final String uploadAuthoritySuffix = ".im.crisp.client.uploadfileprovider";

  /**
   * A date that represents the lowest bound possible.
   */
  public static final Date minDate = new Date(Long.MIN_VALUE);

  /**
   * A date that represents the highest bound possible.
   */
  public static final Date maxDate = new Date(Long.MAX_VALUE);

  /**
   * Reserved identifier of the welcome message.
   */
  public static final long firstMessageId = -10001L;

  /**
   * Reserved identifier of the contact request.
   */
  public static final long contactRequestId = -10002L;
  /**
   * Reserved identifier of the typing row.
   */
  public static final long composeMessageId = -10003L;

  /**
   * Reserved identifier of the waiting game request.
   */
  public static final long gameRequestId = -10004L;

  /**
   * Reserved identifier of the feedback message.
   */
  public static final long feedbackMessageId = -10005L;

  /**
   * Reserved identifier of the feedback confirmation.
   */
  public static final long feedbackSubmittedId = -10006L;

  /**
   * Reserved identifier of the notification prompt.
   */
  public static final long notificationMessageId = -10007L;

  /**
   * Convenient list of all the reserved messages ids.
   */
  private static final List<Long> reservedIds = Arrays.asList(firstMessageId, contactRequestId, composeMessageId, gameRequestId, feedbackMessageId, feedbackSubmittedId, notificationMessageId);

  /**
   * Exclusive bound of the random number put in request identifiers.
   */
  private static final int idRandomBound = 100000;

  /**
   * Counter for request identifier unicity.
   */
  private static int requestCounter = 0;

  public static String formatTimestamp() {
    return timestampFormat.format(new Date());
  }

  /**
   * Get the current language tags configured in the device.
   *
   * @return List of BCP 47 language tags corresponding to the locales the user preferred in the device.
   */
  public static List<String> getLanguageTags() {
    return listLanguageTags(false);
  }

  /**
   * Get the current languages configured in the device.
   *
   * @param strip Only return the language part. Country is stripped out if wanted.
   * @return List of language codes corresponding to the languages the user preferred in the device,
   * each followed by its country unless {@code strip} is set.
   */
  public static List<String> listLanguageTags(boolean strip) {
    Context context = Crisp.getContext();
    // Without a Crisp context the result is an empty list, never null.
    if (context == null) {
      return Collections.emptyList();
    }
    // From API 24 every preferred locale is listed in order; older versions expose only the single
    // configured locale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      LocaleList locales = context.getResources().getConfiguration().getLocales();
      List<String> languageList = new ArrayList<>(locales.size());
      for (int i = 0; i < locales.size(); i++) {
        Locale locale = locales.get(i);
        String language = locale.getLanguage();
        String country = locale.getCountry();
        // Locales with an empty language are skipped; for example fr_CA gives "fr-CA", or "fr"
        // when strip is set.
        if (!language.isEmpty()) {
          languageList.add(language + ((!strip && !country.isEmpty()) ? "-" + country : ""));
        }
      }
      return languageList;
    } else {
      List<String> languageList = new ArrayList<>(1);
      Locale locale = context.getResources().getConfiguration().locale;
      String language = locale.getLanguage();
      String country = locale.getCountry();
      if (!language.isEmpty()) {
        languageList.add(language + ((!strip && !country.isEmpty()) ? "-" + country : ""));
      }
      return languageList;
    }
  }

  /**
   * Determine if the current default locale is RTL.
   *
   * @return {@code true} if it is. Otherwise, {@code false}.
   */
  public static boolean isRtl() {
    return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Get device's current time zone offset in minutes.
   *
   * @return Time zone offset.
   */
  public static int getTimeZoneOffsetMinutes() {
    // getOffset includes daylight saving at the current instant; for example +5:30 gives 19800000
    // ms, which becomes 330.
    return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60;
  }

  /**
   * Retrieve the application name.
   *
   * @param context Application {@link Context}.
   * @return Application name.
   */
  public static String getAppName(@NonNull Context context) {
    PackageManager packageManager = context.getPackageManager();
    return context.getApplicationInfo().loadLabel(packageManager).toString();
  }

  /**
   * Generate a user agent based on the app's version and OS version information.
   *
   * @return The user agent value, or {@code "<unknown>"} if it cannot be built.
   */
  public static String getUserAgent() {
    String userAgent = "<unknown>";
    Context context = Crisp.getContext();
    if (context != null) {
      try {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        String appName = context.getApplicationInfo().loadLabel(packageManager).toString();
        long versionCodeLong = PackageInfoCompat.getLongVersionCode(packageInfo);
        // The upper 32 bits are the major version code and the lower 32 bits the legacy
        // versionCode; the major part is left out when it is 0.
        int versionCodeMajor = (int) (versionCodeLong >> 32);
        int versionCodeMinor = (int) versionCodeLong;
        String releaseVersion = Build.VERSION.RELEASE;
        String releaseVersionCode = Build.VERSION.INCREMENTAL;
        userAgent = appName + '/' + (versionCodeMajor != 0 ? versionCodeMajor + "." : "") + versionCodeMinor + " (Version " + releaseVersion + " (Build " + releaseVersionCode + "))";
      } catch (PackageManager.NameNotFoundException ignored) {
        // userAgent is still "<unknown>" at this point, so that is the value logged.
        Crisp.log(Logger.Level.WARN, Crisp.TAG, "Unable to retrieve app versionCode, set userAgent to " + userAgent);
      }
    }
    return userAgent;
  }

  @NonNull
  public static String getUploadAuthority(@NonNull Context context) {
    return context.getPackageName() + uploadAuthoritySuffix;
  }

  public static long createTimestampId(@NonNull Date date) {
    // The time in milliseconds is scaled by 100 and a random 0 to 63 is added, so ids from the
    // same millisecond rarely collide. For example 1000 ms gives 100000 to 100063.
    return date.getTime() * 100L + new Random().nextInt(64);
  }

  public static boolean isReservedMessage(@NonNull ChatMessage message) {
    return reservedIds.contains(message.getId());
  }

  public static String buildRequestId(@NonNull EventType.EventKind kind) {
    int randomNumber = new Random().nextInt(idRandomBound);
    // Produces "kind/random/counter", for example "x/4821/7"; the counter makes ids unique within
    // this process.
    return kind.getValue() + '/' + randomNumber + '/' + (++requestCounter);
  }

}
