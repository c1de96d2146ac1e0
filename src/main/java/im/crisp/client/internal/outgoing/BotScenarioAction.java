package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "bot:scenario:run", which runs a bot scenario on the session.
 */
public final class BotScenarioAction extends BaseEvent {
    public static final String TYPE = "bot:scenario:run";

    @SerializedName("scenario_id")
    @NonNull
    private final String scenarioId;

    public BotScenarioAction(@NonNull String scenarioId) {
        // The scenario id is sent as is under "scenario_id". It is not checked here.
        type = TYPE;
        this.scenarioId = scenarioId;
    }
}
