/*
 * Static networking helpers shared across the SDK. They turn the cached website ID into a
 * URL-encoded path segment, build an OkHttp client that fails fast when offline and logs HTTP
 * traffic at the SDK's log level, check connectivity, and fan out system network changes to
 * registered listeners. registerCallback installs a single system NetworkCallback whose
 * onAvailable and onLost go to notifyAvailable and notifyLost; these call every listener added
 * through addListener. unregisterCallback removes that callback and clears the field so it can be
 * installed again. The listener list is guarded by the class lock, while the website-ID cache and
 * callback fields are plain statics.
 */
package im.crisp.client.internal.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.error.SdkException;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

@SuppressWarnings("deprecation")
public final class NetworkUtils {

  /**
   * Used only as a base for parsing the website ID in getEncodedWebsiteId.
   */
  private static final String BASE_URL = "https://crisp.chat/";

  public interface ConnectivityListener {
    void onNetworkAvailable();

    void onNetworkLost();
  }

  /**
   * lastWebsiteId is the raw ID that cachedWebsiteId was computed from; together they let the
   * encoding be redone only when the website changes.
   */
  private static String lastWebsiteId;

  private static String cachedWebsiteId;

  private static final java.util.ArrayList<ConnectivityListener> listeners =
      new java.util.ArrayList<>();

  private static ConnectivityManager.NetworkCallback networkCallback;

  public static String getEncodedWebsiteId() throws SdkException {
    final String websiteId = ChatCache.getInstance().getWebsite();
    // Recomputes on the first call and whenever the cached website differs from the last one
    // encoded; otherwise returns the stored value.
    if (cachedWebsiteId == null || !websiteId.equals(lastWebsiteId)) {
      try {
        final java.net.URL url = new java.net.URL(BASE_URL + websiteId);
        // The multi-argument URI constructor quotes characters that are illegal in a path, e.g.
        // "abc def" becomes path "/abc%20def".
        final java.net.URL canonicalUrl =
            new java.net.URI(url.getProtocol(), url.getHost(), url.getPath(), null).toURL();

        final String canonicalPath = canonicalUrl.getPath();
        // split drops trailing empty strings, so "/abc%20def" gives ["", "abc%20def"] and the last
        // element is the encoded ID; an ID containing "/" keeps only the part after the last
        // slash, e.g. "a/b" yields "b".
        final String[] segments = canonicalPath.split("/");
        cachedWebsiteId = segments[segments.length - 1];
        lastWebsiteId = websiteId;
      } catch (java.net.MalformedURLException | java.net.URISyntaxException e) {
        // Both parse failures are rethrown as SdkException, and the cache is left unchanged.
        throw new SdkException("Invalid WebsiteID", e);
      }
    }
    return cachedWebsiteId;
  }

  public static OkHttpClient buildHttpClient() {
    // As a network interceptor this runs before each request that actually goes to the network;
    // throwing IOException makes OkHttp fail the call through its normal error path instead of
    // waiting for a timeout.
    final Interceptor networkInterceptor =
        chain -> {
          if (!hasNetwork()) {
            throw new IOException("No network connectivity");
          }
          return chain.proceed(chain.request());
        };

    final OkHttpClient.Builder builder = new OkHttpClient.Builder();
    builder.addNetworkInterceptor(networkInterceptor);

    final HttpLoggingInterceptor.Level level = Crisp.getLogLevel().toHttpLevel();
    if (level != HttpLoggingInterceptor.Level.NONE) {
      final HttpLoggingInterceptor.Logger httpLogger =
          message -> Crisp.log(Logger.Level.INFO, Crisp.TAG, message);
      final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(httpLogger);
      loggingInterceptor.setLevel(level);
      builder.addInterceptor(loggingInterceptor);
    }

    return builder.build();
  }

  public static boolean hasNetwork() {
    return isNetworkAvailable(null);
  }

  public static boolean isNetworkAvailable(@Nullable Context context) {
    // Falls back to the SDK's stored context; with neither available the device is reported
    // offline.
    final Context ctx = context != null ? context : Crisp.getContext();
    if (ctx == null) {
      return false;
    }

    try {
      final ConnectivityManager cm =
          (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

      // From Android Q the active network counts only if it has a cellular, Wi-Fi or Ethernet
      // transport; older releases use the deprecated NetworkInfo connected-or-connecting state.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        final NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
          return false;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
            || caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
      } else {
        final NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
          return false;
        }
        return info.isConnectedOrConnecting();
      }
    } catch (SecurityException e) {
      return false;
    }
  }

  public static synchronized boolean addListener(ConnectivityListener connectivityListener) {
    // Duplicates are rejected with false, so a listener is notified at most once per event.
    if (listeners.contains(connectivityListener)) {
      return false;
    } else {
      return listeners.add(connectivityListener);
    }
  }

  public static synchronized boolean removeListener(ConnectivityListener connectivityListener) {
    if (!listeners.contains(connectivityListener)) {
      return false;
    } else {
      return listeners.remove(connectivityListener);
    }
  }

  public static void registerCallback(@androidx.annotation.NonNull Context context) {
    // Registration happens only while no callback is installed, so repeated calls do not register
    // twice.
    if (networkCallback == null) {
      networkCallback =
          new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(@androidx.annotation.NonNull android.net.Network network) {
              notifyAvailable();
            }

            @Override
            public void onLost(@androidx.annotation.NonNull android.net.Network network) {
              notifyLost();
            }
          };

      final ConnectivityManager manager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      final android.net.NetworkRequest.Builder builder = new NetworkRequest.Builder();
      // The request is built without modification, so it uses NetworkRequest.Builder's default
      // capabilities.
      final NetworkRequest request = builder.build();
      manager.registerNetworkCallback(request, networkCallback);
    }
  }

  public static void unregisterCallback(@androidx.annotation.NonNull Context context) {
    if (networkCallback != null) {
      final ConnectivityManager manager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      manager.unregisterNetworkCallback(networkCallback);
      // Clearing the field lets a later registerCallback install a fresh callback.
      networkCallback = null;
    }
  }

  /**
   * The class lock is held while listeners run, so addListener or removeListener from another
   * thread waits until every listener has been called.
   */
  private static synchronized void notifyAvailable() {
    for (ConnectivityListener item : listeners) {
      item.onNetworkAvailable();
    }
  }

  private static synchronized void notifyLost() {
    for (ConnectivityListener item : listeners) {
      item.onNetworkLost();
    }
  }
}
