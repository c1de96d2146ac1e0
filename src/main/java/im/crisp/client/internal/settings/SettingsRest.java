/*
 * Loads the settings over HTTP in two chained asynchronous requests. The prelude response supplies
 * a socket URL and a buster value, and only then is the settings request sent with that buster.
 * Both requests go through one Retrofit service that is built on first use. Every outcome, success
 * or failure, reaches the caller only through its SettingsCallback, and on success the event is
 * given the website id and socket URL before it is delivered.
 */
package im.crisp.client.internal.settings;

import androidx.annotation.NonNull;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.dto.SocketConfig;
import im.crisp.client.internal.error.CrispException;
import im.crisp.client.internal.error.ParserException;
import im.crisp.client.internal.error.SdkException;
import im.crisp.client.internal.error.ServerException;
import im.crisp.client.internal.json.GsonProvider;
import im.crisp.client.internal.network.NetworkUtils;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.DeviceUtils;

import java.net.URL;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.internal.EverythingIsNonNull;

/**
 * Allows to retrieve settings data.
 */
public final class SettingsRest {

    private static final String TAG = "CrispSettingsREST";
    /**
     * Base URL for the settings service, which the system property {@code im.crisp.client.settings.url}
     * overrides. Retrofit resolves relative endpoint paths against it, so it must keep its trailing
     * slash.
     */
    private static final String SETTINGS_URL = "https://settings.crisp.chat/client/website/";

    /**
     * Built by getService on first use and reused for every later request, so the base URL
     * property is read only at that first build.
     */
    private static SettingsService service;

    /**
     * Settings callback.
     */
    public interface SettingsCallback {
        void onSettingsLoaded(@NonNull SettingsEvent settingsEvent);

        /**
         * Receives an SdkException, CrispException, ServerException or ParserException, depending
         * on which step failed.
         */
        void onSettingsFailed(Throwable error);
    }

    private static SettingsService getService() {
        if (service == null) {
            // Responses are decoded with GsonProvider.getGson, so transient fields are skipped and
            // the custom adapters registered there apply.
            Retrofit retrofit =
                    new Retrofit.Builder()
                            .baseUrl(System.getProperty("im.crisp.client.settings.url", SETTINGS_URL))
                            .client(NetworkUtils.buildHttpClient())
                            .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
                            .build();
            service = retrofit.create(SettingsService.class);
        }
        return service;
    }

    /**
     * Loads settings in two chained requests: the prelude first, then the settings themselves.
     * Exactly one callback method runs per call. An SdkException thrown while reading the website
     * id is reported through the callback instead of being thrown.
     */
    public static void fetchSettings(@NonNull SettingsCallback callback) {
        try {
            // If this throws SdkException, no request is sent at all.
            String websiteId = NetworkUtils.getEncodedWebsiteId();
            loadPrelude(websiteId, callback);
        } catch (SdkException err) {
            callback.onSettingsFailed(err);
        }
    }

    private static void loadPrelude(String websiteId, SettingsCallback callback) {
        Crisp.log(Logger.Level.DEBUG, TAG, "Loading prelude.");
        Call<SocketConfig> call = getService().getPrelude(websiteId, DeviceUtils.formatTimestamp());
        // Retrofit runs the request away from the calling thread. With no callback executor set,
        // it delivers onResponse or onFailure on the Android main thread.
        call.enqueue(
                new Callback<SocketConfig>() {
                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<SocketConfig> call,
                            Response<SocketConfig> response
                    ) {
                        // A non-2xx status is reported the same way as a prelude that has no
                        // socket URL.
                        if (!response.isSuccessful()) {
                            callback.onSettingsFailed(new CrispException("Socket disabled"));
                            return;
                        }
                        SocketConfig prelude = response.body();
                        if (prelude != null) {
                            URL socketUrl = prelude.getSocketUrl();
                            // Only a prelude that names a socket URL goes on to the second
                            // request, and that URL is carried along to be set on the result.
                            if (socketUrl != null) {
                                loadSettings(websiteId, prelude.getBuster(), socketUrl, callback);
                                return;
                            }
                        }
                        callback.onSettingsFailed(new CrispException("Socket disabled"));
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<SocketConfig> call, Throwable t) {
                        // Transport errors, and bodies that could not be converted, arrive here
                        // and are wrapped in ServerException.
                        callback.onSettingsFailed(new ServerException(t));
                    }
                });
    }

    private static void loadSettings(
            String websiteId,
            long buster,
            @NonNull URL url,
            SettingsCallback callback
    ) {
        Crisp.log(Logger.Level.DEBUG, TAG, "Loading settings.");
        // Passes on the buster from the prelude, so this request is only sent after the prelude
        // has succeeded.
        Call<SettingsEvent> call = getService().getSettings(websiteId, buster);
        call.enqueue(
                new Callback<SettingsEvent>() {
                    @Override
                    @EverythingIsNonNull
                    public void onResponse(
                            Call<SettingsEvent> call,
                            Response<SettingsEvent> response
                    ) {
                        // Unlike the prelude step, a non-2xx status here is reported as
                        // ParserException, with the same text as an empty body.
                        if (!response.isSuccessful()) {
                            callback.onSettingsFailed(new ParserException("Empty response"));
                            return;
                        }
                        SettingsEvent settingsEvent = response.body();
                        if (settingsEvent != null) {
                            // The website id and socket URL come from this client, not from the
                            // response, and are set before the event is handed to the callback.
                            settingsEvent.setWebsiteId(websiteId);
                            settingsEvent.setSocketUrl(url);
                            settingsEvent.applyDefaults();
                            callback.onSettingsLoaded(settingsEvent);
                        } else {
                            callback.onSettingsFailed(new ParserException("Empty response"));
                        }
                    }

                    @Override
                    @EverythingIsNonNull
                    public void onFailure(Call<SettingsEvent> call, Throwable t) {
                        // Network and conversion failures of this step are wrapped as
                        // ServerException, the same as in the prelude step.
                        callback.onSettingsFailed(new ServerException(t));
                    }
                });
    }
}
