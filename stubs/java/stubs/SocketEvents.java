/*
 * Stand-in for the chat and settings servers, used by the tests and the example app.
 * It replaces the hosted settings HTTP service and the socket.io chat server; see
 * StandInServer for the HTTP side.
 *
 * This file: the socket.io events the visitor's client emits, and the stand-in's answers.
 * Every payload is one JSON object. "→" is what the stand-in emits back to that client;
 * events on a session act on the session the client joined (message:send may name it).
 *
 *   session:create {token?}                    → session:created {session_id} (a new session, or the newest live
 *                                                one created with the same token on the same website)
 *   session:join {session_id}                  → session:joined {session_id, session_hash, last_active, buster,
 *                                                initiated, socket, email, phone, nickname, avatar, company, segments,
 *                                                data, users_available, last_available, response_metrics{mean},
 *                                                count_operators, active_operators[{user_id, nickname, avatar,
 *                                                timestamp}], status{health, last}, context{},
 *                                                storage{state, message[]}, sync{messages[], compose{type, timestamp}}}
 *                                                (sync.messages = operator messages not yet acknowledged received);
 *                                                unknown or purged id → session:error {error:"invalid_session"}
 *   session:heartbeat {}                       keeps the session active
 *   storage:sync:update {id, storage:{state}|{message[]}}  stores the state / merges the messages
 *                                              → storage:sync:updated {id}
 *   message:send {session_id, fingerprint, from, origin, type, content, timestamp}
 *                                              stores it → message:sent {the same message, without session_id, is_me}
 *   message:pending:send {message}, message:local:show {message}   stores the message in the conversation
 *   message:acknowledge:read|received|displayed {fingerprints}     stores the marks (read sets read:true)
 *   message:compose:send {type:"start"|"stop", text?}              stores the visitor's typing state
 *   message:preview:send {text}, message:composition:send {text}   stores the draft text
 *   message:update {fingerprint, content}      stores the edit → message:updated {fingerprint, content}
 *   session:data:set {data}                    merges the keys
 *   session:segments:set {segments, overwrite} replaces or adds
 *   session:events:push {events}               appends
 *   session:email:set {email, signature?}      stores; not an address → session:error {error:"email:invalid_format"}
 *   session:phone:set {phone}, session:nickname:set {nickname}, session:avatar:set {avatar},
 *   session:company:set {company}, session:token:set {token}, session:name:set {name}   store the value
 *   session:push:register {token}, session:push:unregister {token}  store the push token / its removal
 *   session:feedback:rate {rating, comment}    stores → session:feedback:rated {rating, comment}
 *   bot:scenario:run {scenario_id}             stores; plays the scenario's messages (scenarios.json) as
 *                                              message:received, one after another
 *   bucket:url:upload:generate {id, from, file:{name, type}}
 *                                              → bucket:url:upload:generated {id, from, identifier, type,
 *                                                url:{signed, resource}, policy:{size_limit}}
 *   helpdesk:article:search {id, search:{query, locale, limit}}
 *                                              → helpdesk:article:searched {id, search, results[{slug, locale, title,
 *                                                category, excerpt}]} (helpdesk.json, filtered by the query words)
 *   helpdesk:article:suggest {id, suggest:{part, locale, limit}}
 *                                              → helpdesk:article:suggested {id, suggest, results[title]}
 *   media:animation:list {id, query}           → media:animation:listed {id, query, results[{type:"image/gif", url}]}
 *                                                (animations.json, filtered by name and tags)
 */
package stubs;

import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

final class SocketEvents {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");
    /** Pause before each scenario message when the data file gives none. */
    private static final long SCENARIO_DELAY_MS = 400;

    private final StandInServer stand;

    SocketEvents(StandInServer stand) {
        this.stand = stand;
    }

    private interface Handler {
        void handle(SocketIOClient client, JsonObject payload);
    }

    /** A handler for events that need a joined session; without one the event is ignored. */
    private interface SessionHandler {
        void handle(SocketIOClient client, Session session, JsonObject payload);
    }

    private void on(SocketIOServer server, String event, Handler handler) {
        server.addEventListener(event, JsonNode.class, (client, data, ack) ->
                handler.handle(client, Json.asObject(Json.fromSocket(data))));
    }

    private void onSession(SocketIOServer server, String event, SessionHandler handler) {
        on(server, event, (client, payload) -> {
            Session session = stand.joinedSession(client);
            if (session != null) {
                synchronized (session) {
                    session.lastActive = System.currentTimeMillis();
                }
                handler.handle(client, session, payload);
            }
        });
    }

    void register(SocketIOServer server) {
        on(server, "session:create", this::create);
        on(server, "session:join", this::join);
        onSession(server, "session:heartbeat", (c, s, p) -> { });
        onSession(server, "storage:sync:update", this::storageSync);
        on(server, "message:send", this::messageSend);
        onSession(server, "message:pending:send", (c, s, p) -> storeWrapped(s, p, s.pendingMessages));
        onSession(server, "message:local:show", (c, s, p) -> storeWrapped(s, p, s.localMessages));
        onSession(server, "message:acknowledge:read", (c, s, p) -> acknowledge(s, p, s.readByVisitor, true));
        onSession(server, "message:acknowledge:received", (c, s, p) -> acknowledge(s, p, s.receivedByVisitor, false));
        onSession(server, "message:acknowledge:displayed", (c, s, p) -> acknowledge(s, p, s.displayedByVisitor, false));
        onSession(server, "message:compose:send", this::composeSend);
        onSession(server, "message:preview:send", (c, s, p) -> set(s, () -> s.preview = Json.string(p, "text")));
        onSession(server, "message:composition:send", (c, s, p) -> set(s, () -> s.composition = Json.string(p, "text")));
        onSession(server, "message:update", this::messageUpdate);
        onSession(server, "session:data:set", this::dataSet);
        onSession(server, "session:segments:set", this::segmentsSet);
        onSession(server, "session:events:push", this::eventsPush);
        onSession(server, "session:email:set", this::emailSet);
        onSession(server, "session:phone:set", (c, s, p) -> set(s, () -> s.phone = Json.string(p, "phone")));
        onSession(server, "session:nickname:set", (c, s, p) -> set(s, () -> s.nickname = Json.string(p, "nickname")));
        onSession(server, "session:avatar:set", (c, s, p) -> set(s, () -> s.avatar = Json.string(p, "avatar")));
        onSession(server, "session:company:set", (c, s, p) -> set(s, () -> s.company = Json.object(p, "company")));
        onSession(server, "session:token:set", (c, s, p) -> set(s, () -> s.sessionToken = Json.string(p, "token")));
        onSession(server, "session:name:set", (c, s, p) -> set(s, () -> s.name = Json.string(p, "name")));
        onSession(server, "session:push:register", (c, s, p) -> set(s, () -> {
            s.pushToken = Json.string(p, "token");
            s.pushTokenRemoved = false;
        }));
        onSession(server, "session:push:unregister", (c, s, p) -> set(s, () -> {
            String token = Json.string(p, "token");
            s.pushTokensRemoved.add(token);
            s.pushTokenRemoved |= token != null && token.equals(s.pushToken);
        }));
        onSession(server, "session:feedback:rate", this::feedbackRate);
        onSession(server, "bot:scenario:run", this::scenarioRun);
        onSession(server, "bucket:url:upload:generate", this::uploadGenerate);
        on(server, "helpdesk:article:search", this::articleSearch);
        on(server, "helpdesk:article:suggest", this::articleSuggest);
        on(server, "media:animation:list", this::animationList);
    }

    private static void set(Session session, Runnable change) {
        synchronized (session) {
            change.run();
        }
    }

    // ---- session ----

    private void create(SocketIOClient client, JsonObject payload) {
        Session session = stand.createSession(Json.string(payload, "token"));
        StandInServer.send(client, "session:created", Json.obj("session_id", session.id));
    }

    private void join(SocketIOClient client, JsonObject payload) {
        Session session = stand.session(Json.string(payload, "session_id"));
        boolean purged;
        if (session != null) {
            synchronized (session) {
                purged = session.purged;
            }
        } else {
            purged = true;
        }
        if (purged) {
            StandInServer.send(client, "session:error", Json.obj("error", "invalid_session"));
            return;
        }
        // Under the session lock, so an operator message is either in the payload or emitted after it.
        synchronized (session) {
            stand.join(client, session);
            session.lastActive = System.currentTimeMillis();
            StandInServer.send(client, "session:joined", session.joinedPayload(stand.websiteOf(session)));
        }
    }

    private void storageSync(SocketIOClient client, Session session, JsonObject payload) {
        JsonObject storage = Json.object(payload, "storage");
        if (storage != null) {
            synchronized (session) {
                JsonObject state = Json.object(storage, "state");
                if (state != null) {
                    session.state = state;
                }
                JsonArray messages = Json.array(storage, "message");
                if (messages != null) {
                    for (JsonElement m : messages) {
                        if (m.isJsonObject()) {
                            session.upsertMessage(m.getAsJsonObject());
                        }
                    }
                }
            }
        }
        StandInServer.send(client, "storage:sync:updated", Json.obj("id", payload.get("id")));
    }

    // ---- messages ----

    private void messageSend(SocketIOClient client, JsonObject payload) {
        Session session = stand.session(Json.string(payload, "session_id"));
        if (session == null) {
            session = stand.joinedSession(client);
        }
        if (session == null || Json.number(payload, "fingerprint") == null) {
            return;
        }
        JsonObject message = payload.deepCopy();
        message.remove("session_id");
        // Told back to the visitor, the message is its own.
        message.addProperty("is_me", true);
        synchronized (session) {
            session.lastActive = System.currentTimeMillis();
            session.upsertMessage(message);
        }
        StandInServer.send(client, "message:sent", message);
    }

    /** message:pending:send and message:local:show carry {message}. */
    private static void storeWrapped(Session session, JsonObject payload, JsonArray log) {
        JsonObject message = Json.object(payload, "message");
        if (message != null) {
            synchronized (session) {
                log.add(message.deepCopy());
                session.upsertMessage(message);
            }
        }
    }

    /**
     * Stores acknowledgement marks. A read mark sets read:true on the stored message; a received
     * or displayed mark means the client has the message, so it leaves sync.messages.
     */
    private static void acknowledge(Session session, JsonObject payload, Set<Long> marks, boolean read) {
        JsonArray fingerprints = Json.array(payload, "fingerprints");
        if (fingerprints == null) {
            return;
        }
        synchronized (session) {
            for (JsonElement e : fingerprints) {
                long fingerprint = e.getAsLong();
                marks.add(fingerprint);
                JsonObject stored = session.messages.get(fingerprint);
                if (read && stored != null) {
                    stored.addProperty("read", true);
                } else if (!read) {
                    session.undelivered.remove(fingerprint);
                }
            }
        }
    }

    private void composeSend(SocketIOClient client, Session session, JsonObject payload) {
        JsonObject typing = Json.obj("type", Json.string(payload, "type"), "timestamp", System.currentTimeMillis());
        if (payload.has("text")) {
            typing.add("text", payload.get("text"));
        }
        set(session, () -> session.visitorTyping = typing);
    }

    private void messageUpdate(SocketIOClient client, Session session, JsonObject payload) {
        Long fingerprint = Json.number(payload, "fingerprint");
        JsonElement content = payload.get("content");
        if (fingerprint == null || content == null) {
            return;
        }
        synchronized (session) {
            session.edits.add(Json.obj("fingerprint", fingerprint, "content", content.deepCopy(),
                    "timestamp", System.currentTimeMillis()));
            JsonObject stored = session.messages.get(fingerprint);
            if (stored != null) {
                stored.add("content", content.deepCopy());
            }
        }
        StandInServer.send(client, "message:updated", Json.obj("fingerprint", fingerprint, "content", content));
    }

    // ---- profile ----

    private void dataSet(SocketIOClient client, Session session, JsonObject payload) {
        JsonObject data = Json.object(payload, "data");
        if (data != null) {
            synchronized (session) {
                for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                    session.data.add(e.getKey(), e.getValue());
                }
            }
        }
    }

    private void segmentsSet(SocketIOClient client, Session session, JsonObject payload) {
        JsonArray segments = Json.array(payload, "segments");
        if (segments == null) {
            return;
        }
        List<String> list = new ArrayList<>();
        for (JsonElement e : segments) {
            list.add(e.getAsString());
        }
        synchronized (session) {
            if (Json.bool(payload, "overwrite", false)) {
                session.segments = list;
            } else {
                for (String segment : list) {
                    if (!session.segments.contains(segment)) {
                        session.segments.add(segment);
                    }
                }
            }
        }
    }

    private void eventsPush(SocketIOClient client, Session session, JsonObject payload) {
        JsonArray events = Json.array(payload, "events");
        if (events != null) {
            set(session, () -> session.events.addAll(events));
        }
    }

    private void emailSet(SocketIOClient client, Session session, JsonObject payload) {
        String email = Json.string(payload, "email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            StandInServer.send(client, "session:error", Json.obj("error", "email:invalid_format"));
            return;
        }
        set(session, () -> {
            session.email = email;
            session.emailSignature = Json.string(payload, "signature");
        });
    }

    private void feedbackRate(SocketIOClient client, Session session, JsonObject payload) {
        JsonObject rating = Json.obj("rating", payload.get("rating"), "comment", payload.get("comment"),
                "timestamp", System.currentTimeMillis());
        set(session, () -> session.ratings.add(rating));
        StandInServer.send(client, "session:feedback:rated",
                Json.obj("rating", payload.get("rating"), "comment", payload.get("comment")));
    }

    // ---- bot scenarios ----

    private void scenarioRun(SocketIOClient client, Session session, JsonObject payload) {
        String scenarioId = Json.string(payload, "scenario_id");
        JsonObject scenario = scenarioId != null ? Json.object(stand.scenarios, scenarioId) : null;
        JsonArray messages = scenario != null ? Json.array(scenario, "messages") : null;
        set(session, () -> session.scenarios.add(Json.obj("scenario_id", scenarioId, "found", messages != null,
                "timestamp", System.currentTimeMillis())));
        if (messages == null) {
            return;
        }
        long at = 0;
        for (JsonElement e : messages) {
            JsonObject step = e.getAsJsonObject();
            Long delay = Json.number(step, "delay_ms");
            at += delay != null ? delay : SCENARIO_DELAY_MS;
            String type = Json.string(step, "type");
            JsonElement content = step.get("content");
            if (type == null || content == null) {
                continue;
            }
            stand.timers.schedule(() -> stand.sendOperatorMessage(session, type, content.deepCopy(), null),
                    at, TimeUnit.MILLISECONDS);
        }
    }

    // ---- uploads ----

    private void uploadGenerate(SocketIOClient client, Session session, JsonObject payload) {
        JsonObject file = Json.asObject(payload.get("file"));
        String name = Json.string(file, "name");
        String type = Json.string(file, "type");
        if (name == null || name.isEmpty()) {
            name = "file";
        }
        if (type == null || type.isEmpty()) {
            type = "application/octet-stream";
        }
        String key = stand.randomHex(12);
        stand.uploads.put(key, new StandInServer.Upload(key, session.id, name, type));
        String encodedName = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
        JsonObject reply = Json.obj(
                "id", payload.get("id"),
                "from", payload.has("from") ? payload.get("from") : Json.value("visitor"),
                "identifier", key,
                "type", type,
                "url", Json.obj("signed", stand.httpUrl() + "upload/" + key,
                        "resource", stand.httpUrl() + "files/" + key + "/" + encodedName),
                "policy", Json.obj("size_limit", StandInServer.UPLOAD_SIZE_LIMIT));
        StandInServer.send(client, "bucket:url:upload:generated", reply);
    }

    // ---- helpdesk and animations ----

    private void articleSearch(SocketIOClient client, JsonObject payload) {
        JsonObject search = Json.asObject(payload.get("search"));
        String query = Json.string(search, "query");
        List<String> words = words(query);
        JsonArray results = new JsonArray();
        for (JsonObject article : articlesIn(Json.string(search, "locale"))) {
            String text = (Objects.toString(Json.string(article, "title"), "") + " "
                    + Objects.toString(Json.string(article, "excerpt"), "") + " "
                    + Objects.toString(Json.string(article, "category"), "") + " "
                    + Objects.toString(Json.string(article, "text"), "")).toLowerCase(Locale.ROOT);
            if (words.stream().allMatch(text::contains)) {
                results.add(Json.obj("slug", Json.string(article, "slug"), "locale", Json.string(article, "locale"),
                        "title", Json.string(article, "title"), "category", Json.string(article, "category"),
                        "excerpt", Json.string(article, "excerpt")));
            }
        }
        StandInServer.send(client, "helpdesk:article:searched", Json.obj("id", payload.get("id"),
                "search", payload.get("search"), "results", limit(results, Json.number(search, "limit"))));
    }

    private void articleSuggest(SocketIOClient client, JsonObject payload) {
        JsonObject suggest = Json.asObject(payload.get("suggest"));
        String part = Json.string(suggest, "part");
        String needle = part == null ? "" : part.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        if (!needle.isEmpty()) {
            for (JsonObject article : articlesIn(Json.string(suggest, "locale"))) {
                String title = Json.string(article, "title");
                if (title != null && title.toLowerCase(Locale.ROOT).contains(needle)) {
                    results.add(title);
                }
            }
        }
        StandInServer.send(client, "helpdesk:article:suggested", Json.obj("id", payload.get("id"),
                "suggest", payload.get("suggest"), "results", limit(results, Json.number(suggest, "limit"))));
    }

    /** The articles in the locale, or all of them when none is in that locale. */
    private List<JsonObject> articlesIn(String locale) {
        List<JsonObject> all = new ArrayList<>();
        List<JsonObject> inLocale = new ArrayList<>();
        for (JsonElement e : stand.articles) {
            JsonObject article = e.getAsJsonObject();
            all.add(article);
            if (locale != null && locale.equalsIgnoreCase(Json.string(article, "locale"))) {
                inLocale.add(article);
            }
        }
        return inLocale.isEmpty() ? all : inLocale;
    }

    private void animationList(SocketIOClient client, JsonObject payload) {
        List<String> words = words(Json.string(payload, "query"));
        JsonArray results = new JsonArray();
        for (JsonElement e : stand.animations) {
            JsonObject animation = e.getAsJsonObject();
            String name = Json.string(animation, "name");
            StringBuilder text = new StringBuilder(name);
            JsonArray tags = Json.array(animation, "tags");
            if (tags != null) {
                tags.forEach(tag -> text.append(' ').append(tag.getAsString()));
            }
            String haystack = text.toString().toLowerCase(Locale.ROOT);
            if (words.stream().allMatch(haystack::contains)) {
                results.add(Json.obj("type", "image/gif", "url", stand.httpUrl() + "animations/" + name + ".gif"));
            }
        }
        StandInServer.send(client, "media:animation:listed",
                Json.obj("id", payload.get("id"), "query", payload.get("query"), "results", results));
    }

    private static List<String> words(String query) {
        List<String> words = new ArrayList<>();
        if (query != null) {
            for (String w : query.toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!w.isEmpty()) {
                    words.add(w);
                }
            }
        }
        return words;
    }

    private static JsonArray limit(JsonArray results, Long limit) {
        if (limit == null || limit <= 0 || results.size() <= limit) {
            return results;
        }
        JsonArray cut = new JsonArray();
        for (int i = 0; i < limit; i++) {
            cut.add(results.get(i));
        }
        return cut;
    }
}
