/*
 * Stand-in for the chat and settings servers, used by the tests and the example app.
 * It replaces the two hosted services the library talks to: the settings HTTP service
 * (prelude + website settings) and the socket.io chat server. Everything is kept in memory
 * and built from what the client sends; the fixed data (websites, bot scenarios, helpdesk
 * articles, animations) comes from the JSON files in stubs/data/.
 *
 * Start it in a test with StandInServer.start() (ephemeral ports on 127.0.0.1) and point the
 * library at it with the system property im.crisp.client.settings.url = settingsUrl().
 * Java API: start(), start(httpPort, socketPort), settingsUrl(), httpUrl(), socketUrl(),
 * websiteIds(), scenarioIds(), addPlugin(websiteId, urn, settings), removePlugin(websiteId, urn),
 * stop(). In the data files "{http}" stands for httpUrl() and "{host}" for 127.0.0.1:<httpPort>.
 * Run it by itself with main(): optional args <httpPort> <socketPort> (default 8080 8081).
 * The data directory is -Dstubs.data=<dir>, else the first stubs/data found from the working
 * directory or the class location upwards.
 *
 * HTTP, on http://127.0.0.1:<httpPort>/
 *   GET  /client/website/<website_id>/prelude/?timestamp=..  {socket, buster, endpoints:{socket:{client, stream}}};
 *                                                            unknown website -> 404
 *   GET  /client/website/<website_id>/settings/?buster=..    the website's settings object (websites.json) with
 *                                                            "online" = current availability; unknown -> 404
 *   PUT  /upload/<key>              stores the body of a file announced by bucket:url:upload:generate -> 200
 *                                   (404 unknown key, 413 over the 10 MiB size limit)
 *   GET  /files/<key>/<name>        serves an uploaded file with its content type
 *   GET  /animations/<name>.gif     a small solid-colour GIF (colour from animations.json)
 *   GET  /avatars/<name>.gif        a small solid-colour GIF (colour derived from the name)
 *   GET  /helpdesk/                 index of the helpdesk articles (helpdesk.json)
 *   GET  /helpdesk/<locale>/article/<slug>/   an article page (title and text)
 *   Operator API (JSON bodies and answers; unknown session -> 404):
 *   GET  /operator/sessions                    [{session_id, website_id, created, last_active, connected}], newest last
 *   GET  /operator/sessions/<id>               everything the visitor sent and set (see Session.operatorView)
 *   POST /operator/sessions/<id>/message       {type:"text", content:"...", preview?:[...]} or {type, content:{...}}
 *                                              -> message:received; answers the message
 *   POST /operator/sessions/<id>/typing        {typing:true|false} -> message:compose:received {type, timestamp}
 *   POST /operator/sessions/<id>/read          marks the visitor's messages read -> message:acknowledge:read:send {fingerprints}
 *   POST /operator/sessions/<id>/edit          {fingerprint, content} -> message:updated {fingerprint, content}
 *   POST /operator/sessions/<id>/remove        {fingerprint} -> message:removed {fingerprint}
 *   POST /operator/sessions/<id>/feedback      -> session:request:feedback {}
 *   POST /operator/sessions/<id>/purge         -> session:request:purge {}; later joins of it get invalid_session
 *   POST /operator/sessions/<id>/availability  {available:true|false} -> website:users:available <bare boolean>
 *                                              to every joined session of that website; kept for session:joined
 *
 * Socket.io (v4 protocol, namespace "/", path /socket.io) on http://127.0.0.1:<socketPort>/socket.io:
 * see SocketEvents for every event handled and emitted. A session belongs to the website whose
 * prelude or settings were fetched last (the socket carries no website id), else the first one.
 */
package stubs;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class StandInServer {
    static {
        // No slf4j binding may be on the classpath; keep its start-up notice out of test output.
        if (System.getProperty("slf4j.internal.verbosity") == null) {
            System.setProperty("slf4j.internal.verbosity", "ERROR");
        }
    }

    private static final String HOST = "127.0.0.1";
    /** Largest upload accepted, announced as policy.size_limit. */
    static final int UPLOAD_SIZE_LIMIT = 10 * 1024 * 1024;

    private final SecureRandom random = new SecureRandom();
    private final AtomicLong fingerprintCounter = new AtomicLong();

    /** Websites by id, in data file order. Fixed after start. */
    final Map<String, Website> websites = new LinkedHashMap<>();
    /** Bot scenarios by id: {messages:[{type, content, delay_ms?}]}. */
    JsonObject scenarios;
    /** Helpdesk articles: [{slug, locale, title, category, excerpt, text}]. */
    JsonArray articles;
    /** Animations: [{name, tags, color}]. */
    JsonArray animations;

    /** Sessions by id, oldest first. */
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Uploads announced by bucket:url:upload:generate, by key. */
    final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    /** Connected socket clients, and the session each one joined. */
    private final Map<UUID, SocketIOClient> clients = new ConcurrentHashMap<>();
    private final Map<UUID, String> joined = new ConcurrentHashMap<>();
    /** Website whose prelude or settings were fetched last; new sessions belong to it. */
    volatile String lastWebsiteId;

    private HttpServer http;
    private ExecutorService httpExecutor;
    private SocketIOServer socket;
    private int socketPort;
    ScheduledExecutorService timers;

    /** A file announced for upload; body stays null until the PUT. */
    static final class Upload {
        final String key;
        final String sessionId;
        final String name;
        final String type;
        volatile byte[] body;
        volatile String contentType;

        Upload(String key, String sessionId, String name, String type) {
            this.key = key;
            this.sessionId = sessionId;
            this.name = name;
            this.type = type;
        }
    }

    private StandInServer() {
    }

    /** Starts both servers on ephemeral ports of 127.0.0.1. */
    public static StandInServer start() {
        return start(0, 0);
    }

    /** Starts both servers; a port of 0 picks a free one. */
    public static StandInServer start(int httpPort, int socketPort) {
        StandInServer server = new StandInServer();
        try {
            server.startServers(httpPort, socketPort);
        } catch (IOException e) {
            server.stop();
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void startServers(int httpPort, int wantedSocketPort) throws IOException {
        timers = Executors.newSingleThreadScheduledExecutor(daemonThreads("stand-in-timer"));

        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), httpPort), 0);
        httpExecutor = Executors.newCachedThreadPool(daemonThreads("stand-in-http"));
        http.setExecutor(httpExecutor);
        http.createContext("/", new HttpRoutes(this));
        http.start();

        startSocket(wantedSocketPort);
        loadData(dataDirectory());
    }

    private void startSocket(int wantedPort) throws IOException {
        // netty-socketio cannot report the port it bound, so a free port is found first.
        RuntimeException failure = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            int port = wantedPort != 0 ? wantedPort : freePort();
            Configuration config = new Configuration();
            config.setHostname(HOST);
            config.setPort(port);
            config.setContext("/socket.io");
            config.setTransports(Transport.WEBSOCKET, Transport.POLLING);
            config.setBossThreads(1);
            config.setWorkerThreads(2);
            config.getSocketConfig().setReuseAddress(true); // the port can be bound again right after stop()
            SocketIOServer server = new SocketIOServer(config);
            new SocketEvents(this).register(server);
            server.addConnectListener(client -> clients.put(client.getSessionId(), client));
            server.addDisconnectListener(client -> {
                clients.remove(client.getSessionId());
                joined.remove(client.getSessionId());
            });
            try {
                server.start();
                socket = server;
                socketPort = port;
                return;
            } catch (RuntimeException e) {
                server.stop();
                failure = e;
                if (wantedPort != 0) {
                    break;
                }
            }
        }
        throw new IOException("Cannot start the socket.io server", failure);
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        }
    }

    private static ThreadFactory daemonThreads(String name) {
        return runnable -> {
            Thread t = new Thread(runnable, name);
            t.setDaemon(true);
            return t;
        };
    }

    // ---- data files ----

    private static Path dataDirectory() {
        String configured = System.getProperty("stubs.data");
        if (configured != null) {
            return Paths.get(configured);
        }
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException ignored) {
            // no class location; the working directory is enough
        }
        for (Path start : starts) {
            for (Path dir = start; dir != null; dir = dir.getParent()) {
                Path candidate = dir.resolve("stubs").resolve("data");
                if (Files.isRegularFile(candidate.resolve("websites.json"))) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("stubs/data not found; set -Dstubs.data=<dir>");
    }

    /**
     * Loads the data files. "{http}" in them becomes httpUrl() and "{host}" becomes
     * 127.0.0.1:<httpPort>, so URLs in the data point at this server.
     */
    private void loadData(Path dir) throws IOException {
        JsonObject sites = readData(dir.resolve("websites.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> e : sites.entrySet()) {
            websites.put(e.getKey(), new Website(e.getKey(), e.getValue().getAsJsonObject()));
        }
        scenarios = readData(dir.resolve("scenarios.json")).getAsJsonObject();
        articles = Json.array(readData(dir.resolve("helpdesk.json")).getAsJsonObject(), "articles");
        animations = Json.array(readData(dir.resolve("animations.json")).getAsJsonObject(), "animations");
    }

    private JsonElement readData(Path file) throws IOException {
        String text = Files.readString(file, StandardCharsets.UTF_8)
                .replace("{http}", httpUrl())
                .replace("{host}", HOST + ":" + http.getAddress().getPort());
        return Json.parse(text);
    }

    // ---- public API ----

    /** Base URL of the settings service, for the system property im.crisp.client.settings.url. */
    public String settingsUrl() {
        return httpUrl() + "client/website/";
    }

    /** Base URL of the HTTP side (uploads, files, GIFs, helpdesk pages, operator API). */
    public String httpUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    /** The socket.io endpoint the prelude hands out. */
    public String socketUrl() {
        return "http://" + HOST + ":" + socketPort + "/socket.io";
    }

    /** Website ids from websites.json. */
    public List<String> websiteIds() {
        return new ArrayList<>(websites.keySet());
    }

    /** Scenario ids from scenarios.json. */
    public List<String> scenarioIds() {
        return new ArrayList<>(scenarios.keySet());
    }

    /**
     * Turns a plugin on for a website: its settings response gets plugins[urn] = {settings}.
     * For example urn "urn:crisp.im:customization:0" with {"color":{"chatbox":{"500":"#..."}}}.
     */
    public void addPlugin(String websiteId, String urn, JsonObject settings) {
        website(websiteId).addPlugin(urn, settings);
    }

    public void removePlugin(String websiteId, String urn) {
        website(websiteId).removePlugin(urn);
    }

    private Website website(String websiteId) {
        Website website = websites.get(websiteId);
        if (website == null) {
            throw new IllegalArgumentException("Unknown website " + websiteId);
        }
        return website;
    }

    /** Stops both servers; their ports are free when this returns. */
    public void stop() {
        if (socket != null) {
            // netty-socketio waits about 4 s for its event loops to go quiet, but it closes the
            // listening port at once; let the wait run in the background.
            Thread stopper = new Thread(socket::stop, "stand-in-socket-stop");
            stopper.setDaemon(true);
            stopper.start();
            try {
                stopper.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (http != null) {
            http.stop(0);
        }
        if (httpExecutor != null) {
            httpExecutor.shutdownNow();
        }
        if (timers != null) {
            timers.shutdownNow();
        }
    }

    // ---- sessions, shared by SocketEvents and HttpRoutes ----

    /**
     * A new session for the website fetched last; with a token, the newest live session created
     * with the same token on that website is handed back instead, so the conversation follows
     * the user.
     */
    Session createSession(String token) {
        String websiteId = lastWebsiteId;
        if (websiteId == null || !websites.containsKey(websiteId)) {
            websiteId = websites.keySet().iterator().next();
        }
        synchronized (sessions) {
            if (token != null) {
                List<Session> list = new ArrayList<>(sessions.values());
                for (int i = list.size() - 1; i >= 0; i--) {
                    Session s = list.get(i);
                    synchronized (s) {
                        if (token.equals(s.createToken) && websiteId.equals(s.websiteId) && !s.purged) {
                            return s;
                        }
                    }
                }
            }
            Session session = new Session("session_" + UUID.randomUUID(), randomHex(16), websiteId, token);
            sessions.put(session.id, session);
            return session;
        }
    }

    Session session(String id) {
        if (id == null) {
            return null;
        }
        synchronized (sessions) {
            return sessions.get(id);
        }
    }

    List<Session> sessionList() {
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    Website websiteOf(Session session) {
        return websites.get(session.websiteId);
    }

    /** Makes a socket client part of a session, so what is emitted to the session reaches it. */
    void join(SocketIOClient client, Session session) {
        joined.put(client.getSessionId(), session.id);
    }

    /** The session a socket client joined, or null. */
    Session joinedSession(SocketIOClient client) {
        return session(joined.get(client.getSessionId()));
    }

    int connectedClients(String sessionId) {
        int count = 0;
        for (String id : joined.values()) {
            if (id.equals(sessionId)) {
                count++;
            }
        }
        return count;
    }

    /** Sends an event to one client; a Gson tree is sent as the same JSON, anything else as is. */
    static void send(SocketIOClient client, String event, Object payload) {
        client.sendEvent(event, payload instanceof JsonElement ? Json.toSocket((JsonElement) payload) : payload);
    }

    /** Sends an event to every socket client that joined the session. */
    void emit(String sessionId, String event, Object payload) {
        for (Map.Entry<UUID, String> e : joined.entrySet()) {
            SocketIOClient client = clients.get(e.getKey());
            if (client != null && e.getValue().equals(sessionId)) {
                send(client, event, payload);
            }
        }
    }

    /** Sends an event to every socket client that joined a session of the website. */
    void emitToWebsite(String websiteId, String event, Object payload) {
        for (Session session : sessionList()) {
            if (session.websiteId.equals(websiteId)) {
                emit(session.id, event, payload);
            }
        }
    }

    /** A new message id: milliseconds times 1000 plus a counter, so ids grow and stay below 2^53. */
    long newFingerprint() {
        return System.currentTimeMillis() * 1000 + fingerprintCounter.incrementAndGet() % 1000;
    }

    String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    /**
     * Stores an operator message in the session and emits it as message:received. The author is
     * the website's first operator (or the website itself when it has none).
     */
    JsonObject sendOperatorMessage(Session session, String type, JsonElement content, JsonElement preview) {
        Website website = websiteOf(session);
        List<JsonObject> operators = website.operators();
        long now = System.currentTimeMillis();
        JsonObject user;
        if (operators.isEmpty()) {
            user = Json.obj("type", "website", "nickname", website.name());
        } else {
            JsonObject op = operators.get(0);
            user = Json.obj("user_id", Json.string(op, "user_id"), "nickname", Json.string(op, "nickname"),
                    "avatar", Json.string(op, "avatar"), "type", "participant");
            op.addProperty("timestamp", now);
            synchronized (session) {
                session.activeOperators.put(Json.string(op, "user_id"), op);
            }
        }
        JsonObject message = Json.obj(
                "fingerprint", newFingerprint(),
                "from", "operator",
                "origin", "chat",
                "type", type,
                "content", content,
                "timestamp", now,
                "read", false,
                "user", user);
        if (preview != null && !preview.isJsonNull()) {
            message.add("preview", preview);
        }
        synchronized (session) {
            session.upsertMessage(message);
            session.undelivered.add(Json.number(message, "fingerprint"));
            session.operatorTyping = Json.obj("type", "stop", "timestamp", now);
            // Emitted under the lock that session:join takes, so a joining client gets it once.
            emit(session.id, "message:received", message);
        }
        return message;
    }

    /** The websites, in data file order. */
    Collection<Website> websiteList() {
        return websites.values();
    }

    /** Runs the stand-in by itself: args [httpPort [socketPort]], default 8080 and 8081. */
    public static void main(String[] args) throws InterruptedException {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        StandInServer server = start(httpPort, socketPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in chat and settings servers are up.");
        System.out.println("  settings URL (-Dim.crisp.client.settings.url): " + server.settingsUrl());
        System.out.println("  HTTP (uploads, helpdesk, operator API):        " + server.httpUrl());
        System.out.println("  socket.io:                                      " + server.socketUrl());
        for (Website website : server.websiteList()) {
            System.out.println("  website id: " + website.id + " (" + website.name() + ")");
        }
        System.out.println("  bot scenario ids: " + String.join(", ", server.scenarioIds()));
        System.out.println("  operator API: GET " + server.httpUrl() + "operator/sessions");
        new CountDownLatch(1).await();
    }
}
