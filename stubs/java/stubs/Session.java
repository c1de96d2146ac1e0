/*
 * Stand-in for the chat and settings servers, used by the tests and the example app.
 * It replaces the hosted settings HTTP service and the socket.io chat server; see
 * StandInServer for the endpoints and events.
 *
 * This file: one chat session, kept in memory. It holds the conversation and everything the
 * visitor sent or set, builds the session:joined payload and the operator's view of it.
 * Callers synchronize on the session while they read or change it.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Session {
    final String id;
    final String hash;
    final String websiteId;
    final long created = System.currentTimeMillis();
    /** The token sent with session:create, or null. */
    final String createToken;

    long lastActive = created;
    boolean purged;

    // Profile set by the visitor
    String email;
    String emailSignature;
    String phone;
    String nickname;
    String avatar;
    String name;
    String sessionToken;
    JsonObject company;
    JsonObject data = new JsonObject();
    List<String> segments = new ArrayList<>();
    final JsonArray events = new JsonArray();
    String pushToken;
    /** Whether the registered push token was unregistered since. */
    boolean pushTokenRemoved;
    /** Every token sent with session:push:unregister (the client also sends old sessions' tokens). */
    final List<String> pushTokensRemoved = new ArrayList<>();

    /** Last storage "state" synced by the client. */
    JsonObject state = new JsonObject();
    /** Conversation by fingerprint, in the order the messages arrived. */
    final Map<Long, JsonObject> messages = new LinkedHashMap<>();
    /** Operator messages the visitor's client has not acknowledged as received yet. */
    final Set<Long> undelivered = new LinkedHashSet<>();
    final Set<Long> readByVisitor = new LinkedHashSet<>();
    final Set<Long> receivedByVisitor = new LinkedHashSet<>();
    final Set<Long> displayedByVisitor = new LinkedHashSet<>();
    final Set<Long> readByOperator = new LinkedHashSet<>();
    final JsonArray pendingMessages = new JsonArray();
    final JsonArray localMessages = new JsonArray();
    final JsonArray edits = new JsonArray();
    final JsonArray operatorEdits = new JsonArray();
    final JsonArray removed = new JsonArray();
    final JsonArray ratings = new JsonArray();
    final JsonArray scenarios = new JsonArray();
    final JsonArray operatorRequests = new JsonArray();

    /** Visitor typing: {type, text?, timestamp}. */
    JsonObject visitorTyping;
    /** Draft text from message:preview:send and message:composition:send. */
    String preview;
    String composition;
    /** Operator typing, replayed as sync.compose on join. */
    JsonObject operatorTyping = Json.obj("type", "stop", "timestamp", System.currentTimeMillis());
    /** Operators who wrote in this session: user id to the operator object with a timestamp. */
    final Map<String, JsonObject> activeOperators = new LinkedHashMap<>();

    Session(String id, String hash, String websiteId, String createToken) {
        this.id = id;
        this.hash = hash;
        this.websiteId = websiteId;
        this.createToken = createToken;
    }

    /** Adds a message, or merges the given keys into the stored one with the same fingerprint. */
    void upsertMessage(JsonObject message) {
        Long fingerprint = Json.number(message, "fingerprint");
        if (fingerprint == null || isRemoved(fingerprint)) {
            return;
        }
        JsonObject stored = messages.get(fingerprint);
        if (stored == null) {
            messages.put(fingerprint, message.deepCopy());
        } else {
            for (Map.Entry<String, JsonElement> e : message.entrySet()) {
                stored.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    boolean isRemoved(long fingerprint) {
        for (JsonElement e : removed) {
            if (Json.number(e.getAsJsonObject(), "fingerprint") == fingerprint) {
                return true;
            }
        }
        return false;
    }

    /** The session:joined payload, with the website's availability and operator count. */
    JsonObject joinedPayload(Website website) {
        long now = System.currentTimeMillis();
        JsonArray stored = new JsonArray();
        JsonArray pending = new JsonArray();
        for (Map.Entry<Long, JsonObject> e : messages.entrySet()) {
            (undelivered.contains(e.getKey()) ? pending : stored).add(e.getValue().deepCopy());
        }
        JsonObject o = Json.obj(
                "session_id", id,
                "session_hash", hash,
                "last_active", lastActive,
                "buster", website.buster,
                "initiated", !messages.isEmpty(),
                "socket", true,
                "email", email,
                "phone", phone,
                "nickname", nickname,
                "avatar", avatar,
                "company", company,
                "segments", segments,
                "data", data.deepCopy(),
                "users_available", website.isOnline(),
                "last_available", website.lastAvailable(),
                "response_metrics", Json.obj("mean", 120000),
                "count_operators", website.operators().size(),
                "active_operators", new ArrayList<>(activeOperators.values()),
                "status", Json.obj("health", "healthy", "last", now),
                "context", new JsonObject(),
                "storage", Json.obj("state", state.deepCopy(), "message", stored),
                "sync", Json.obj("messages", pending, "compose", operatorTyping.deepCopy()));
        // Gson leaves nulls out of objects only when asked; drop them so the client sees absent keys.
        o.entrySet().removeIf(e -> e.getValue().isJsonNull());
        return o;
    }

    /** Everything the visitor sent and set, for the operator API. */
    JsonObject operatorView() {
        return Json.obj(
                "session_id", id,
                "session_hash", hash,
                "website_id", websiteId,
                "created", created,
                "last_active", lastActive,
                "purged", purged,
                "create_token", createToken,
                "session_token", sessionToken,
                "email", email,
                "email_signature", emailSignature,
                "phone", phone,
                "nickname", nickname,
                "name", name,
                "avatar", avatar,
                "company", company,
                "data", data.deepCopy(),
                "segments", segments,
                "events", events.deepCopy(),
                "push_token", pushToken,
                "push_tokens_removed", pushTokensRemoved,
                "push_token_removed", pushTokenRemoved,
                "state", state.deepCopy(),
                "messages", new ArrayList<>(messages.values()),
                "pending_messages", pendingMessages.deepCopy(),
                "local_messages", localMessages.deepCopy(),
                "undelivered", new ArrayList<>(undelivered),
                "read_by_visitor", new ArrayList<>(readByVisitor),
                "received_by_visitor", new ArrayList<>(receivedByVisitor),
                "displayed_by_visitor", new ArrayList<>(displayedByVisitor),
                "read_by_operator", new ArrayList<>(readByOperator),
                "typing", visitorTyping,
                "preview", preview,
                "composition", composition,
                "operator_typing", operatorTyping.deepCopy(),
                "edits", edits.deepCopy(),
                "operator_edits", operatorEdits.deepCopy(),
                "removed", removed.deepCopy(),
                "ratings", ratings.deepCopy(),
                "rating", ratings.isEmpty() ? null : ratings.get(ratings.size() - 1),
                "scenarios", scenarios.deepCopy(),
                "operator_requests", operatorRequests.deepCopy());
    }
}
