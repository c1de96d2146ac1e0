/*
 * Declares two Retrofit GET calls keyed by website id. One returns the socket configuration and
 * the other the website settings, each as an unexecuted Call that the caller runs.
 */
package im.crisp.client.internal.settings;

import im.crisp.client.internal.dto.SocketConfig;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Settings service endpoints, relative to the settings base URL.
 */
interface SettingsService {

    @GET("{website_id}/prelude/")
    Call<SocketConfig> getPrelude(@Path("website_id") String websiteId, @Query("timestamp") String timestamp);

    /**
     * A different buster value gives a different request URL.
     */
    @GET("{website_id}/settings/")
    Call<SettingsEvent> getSettings(@Path("website_id") String websiteId, @Query("buster") long buster);
}
