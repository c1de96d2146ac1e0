/*
 * Stand-in for the chat and settings servers, used by the tests and the example app.
 * It replaces the hosted settings HTTP service and the socket.io chat server; see
 * StandInServer for the endpoints and events.
 *
 * This file: one website from stubs/data/websites.json, with the availability the operator
 * API changes and the plugins tests add. Its settings object is what the settings endpoint
 * returns.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Website {
    final String id;
    /** Cache buster handed out by the prelude and echoed in session:joined. */
    final long buster = System.currentTimeMillis();
    private final JsonObject settings;
    /** Whether operators are available; starts from the data file's "online". */
    private boolean online;
    private long lastAvailable = System.currentTimeMillis();

    Website(String id, JsonObject settings) {
        this.id = id;
        this.settings = settings;
        if (!settings.has("plugins") || !settings.get("plugins").isJsonObject()) {
            settings.add("plugins", new JsonObject()); // the client needs the key present
        }
        if (!settings.has("settings")) {
            settings.add("settings", new JsonObject());
        }
        this.online = Json.bool(settings, "online", true);
    }

    /** The settings response: the data file's object, with the current availability. */
    synchronized JsonObject settingsPayload() {
        JsonObject copy = settings.deepCopy();
        copy.addProperty("online", online);
        return copy;
    }

    synchronized String name() {
        return Json.string(settings, "website");
    }

    synchronized List<JsonObject> operators() {
        List<JsonObject> list = new ArrayList<>();
        JsonArray array = Json.array(settings, "operators");
        if (array != null) {
            for (JsonElement e : array) {
                list.add(e.getAsJsonObject().deepCopy());
            }
        }
        return list;
    }

    synchronized boolean isOnline() {
        return online;
    }

    /** Now while operators are available, else the time they stopped being available. */
    synchronized long lastAvailable() {
        return online ? System.currentTimeMillis() : lastAvailable;
    }

    synchronized void setOnline(boolean value) {
        if (online && !value) {
            lastAvailable = System.currentTimeMillis();
        }
        online = value;
    }

    /** Adds a plugin: the client reads plugins[urn].settings (e.g. the customization theme). */
    synchronized void addPlugin(String urn, JsonObject pluginSettings) {
        settings.getAsJsonObject("plugins").add(urn,
                Json.obj("settings", pluginSettings != null ? pluginSettings.deepCopy() : new JsonObject()));
    }

    synchronized void removePlugin(String urn) {
        settings.getAsJsonObject("plugins").remove(urn);
    }
}
