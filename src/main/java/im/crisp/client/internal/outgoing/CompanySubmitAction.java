/*
 * Gson writes the event with the company object under "company". The constructor assigns the
 * inherited type field from TYPE.
 */
package im.crisp.client.internal.outgoing;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.data.Company;
import im.crisp.client.internal.event.BaseEvent;

/**
 * Outbound event of type "session:company:set", which sets the visitor company.
 */
public final class CompanySubmitAction extends BaseEvent {
    public static final String TYPE = "session:company:set";

    @SerializedName("company")
    @NonNull
    private final Company company;

    public CompanySubmitAction(@NonNull Company company) {
        type = TYPE;
        this.company = company;
    }
}
