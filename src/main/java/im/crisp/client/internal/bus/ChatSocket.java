/*
 * Keeps one process-wide socket.io connection to the chat server, built from settings fetched
 * through SettingsRest or, as a fallback, read from ChatCache. connect() queues callbacks, fetches
 * settings, builds the instance and hands it to each queued callback. The network connection is
 * opened only when the first listener is added and closed when the last one is removed. On connect
 * a session resume or init action is sent, and the session-joined reply cancels the 15 s init
 * timeout, saves the session, starts the heartbeat and flushes actions that send() queued while
 * offline. Inbound socket events are parsed into actions, routed through handleAction and fanned
 * out to weakly held ChatListener objects.
 */
package im.crisp.client.internal.bus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.action.HeartbeatAction;
import im.crisp.client.internal.action.SessionInitAction;
import im.crisp.client.internal.action.SessionResumeAction;
import im.crisp.client.internal.outgoing.UnregisterTokenAction;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.error.CrispException;
import im.crisp.client.internal.error.EmailFormatServerException;
import im.crisp.client.internal.error.InitializationException;
import im.crisp.client.internal.error.ServerException;
import im.crisp.client.internal.event.AnimationsListedEvent;
import im.crisp.client.internal.event.ArticleSearchEvent;
import im.crisp.client.internal.event.ArticleSuggestEvent;
import im.crisp.client.internal.event.ComposeEvent;
import im.crisp.client.internal.event.FeedbackRatedEvent;
import im.crisp.client.internal.event.FeedbackRequestEvent;
import im.crisp.client.internal.event.MessageReadEvent;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.event.MessageRemovedEvent;
import im.crisp.client.internal.event.MessageSentEvent;
import im.crisp.client.internal.event.MessageUpdatedEvent;
import im.crisp.client.internal.event.PurgeRequestEvent;
import im.crisp.client.internal.event.SessionCreatedEvent;
import im.crisp.client.internal.event.SessionErrorEvent;
import im.crisp.client.internal.event.StorageSyncEvent;
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.event.UsersAvailableEvent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.protocol.EventParser;
import im.crisp.client.internal.action.InboundAction;
import im.crisp.client.internal.settings.SettingsRest;
import im.crisp.client.internal.util.CrispLogHandler;
import im.crisp.client.internal.util.WeakValueReference;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;
import io.socket.thread.EventThread;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.json.JSONObject;

public final class ChatSocket {

    private static final String TAG = "CrispSocket";

    private static final long RECONNECT_DELAY = 1000 * 10; // 10s delay between reconnection attempts

    private static final long RECONNECT_DELAY_MAX = 1000 * 30; // 30s maximum delay between reconnection attempts

    private static final long SOCKET_TIMEOUT = 1000 * 15; // 15s timeout when connecting/reconnecting to the websocket

    /**
     * 210000 ms, used by startHeartbeat both as the first delay and as the repeat period.
     */
    public static final int HEARTBEAT_INTERVAL = 1000 * 60 * 3 + 1000 * 30; // 3m30s interval between the chat heartbeat

    public static final int IDLE_TIMEOUT = 1000 * 60 * 5; // 5m

    /**
     * Scheduled by startInitTimeout when doConnect runs, and cancelled by handleSessionJoined or
     * doDisconnect.
     */
    private static final long INIT_TIMEOUT = 1000 * 15; // 15s after handshake to retrieve session:joined

    /**
     * Callbacks waiting on the connect that is running. This list's monitor guards both the list
     * and the connecting flag, and takeCallbacks drains it.
     */
    private static final ArrayList<ConnectCallback> CONNECT_CALLBACKS = new ArrayList<>();

    /**
     * True from the start of a connect() until takeCallbacks runs; while it is set, further
     * connect() calls only queue their callback.
     */
    private static boolean connecting;

    /**
     * The current instance, set by create and cleared on forced reconnection or when building the
     * socket fails.
     */
    @Nullable
    private static ChatSocket INSTANCE;

    /**
     * The socket.io client built in the constructor; it opens its connection only through
     * doConnect.
     */
    private final Socket socket;

    /**
     * The settings this instance was built from, replayed to every new listener in addListener.
     */
    private final SettingsEvent settings;

    /**
     * Listeners are held weakly, so a listener nothing else references is dropped by
     * removeStaleListeners. addListener and removeListener look entries up with a fresh wrapper,
     * so matching depends on WeakValueReference's equals. The copy-on-write list lets the notify
     * loops iterate a snapshot while listeners change.
     */
    private final CopyOnWriteArrayList<WeakValueReference<ChatListener>> listeners = new CopyOnWriteArrayList<>();

    /**
     * Timer thread for the init timeout; cancelled only when this instance is replaced by a forced
     * reconnection.
     */
    private final Timer timeoutTimer = new Timer();

    /**
     * Non-null while the chat is initializing, from doConnect until the session is joined or the
     * socket is disconnected; onSocketError and onConnectError use that to choose their branch.
     */
    @Nullable
    private TimerTask timeoutTask;

    private final Timer heartbeatTimer = new Timer();

    /**
     * Non-null while a heartbeat is scheduled, from session join until disconnect.
     */
    @Nullable
    private TimerTask heartbeatTask;

    /**
     * Last joined session that was saved to the cache; replayed to new listeners and cleared on
     * disconnect or when an invalid-session error resets it.
     */
    @Nullable
    private SessionJoinedEvent session;

    /**
     * Actions sent while the socket was not connected, flushed once a session is joined.
     */
    private ArrayList<BaseEvent> pendingActions = new ArrayList<>();

    /**
     * Guards timeoutTask together with the synchronized modifier on the two timeout methods.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * Receives connection state, errors and inbound actions. Because it is held weakly, the caller
     * must keep its own reference or it stops receiving calls.
     */
    public interface ChatListener {

        void onConnected();

        void onDisconnected();

        void onError(@NonNull Throwable e);

        void onAction(@NonNull InboundAction action);
    }

    /**
     * Gets either the instance or the failure, once per connect() call that queued it.
     */
    public interface ConnectCallback {

        void onConnected(@NonNull ChatSocket socket);

        void onFailure(@NonNull Throwable error);
    }

    /**
     * Ensures that a chat socket instance is available. If a force new connection parameter is
     * provided, the instance will be recreated; otherwise it will be reused.
     *
     * @param callback callback for receiving the instance of the socket
     */
    public static void connect(@Nullable ConnectCallback callback) {
        // A callback-only connect reuses an existing instance rather than rebuilding it.
        connect(false, callback);
    }

    /**
     * Ensures that a chat socket instance is available. If a force new connection parameter is
     * provided, the instance will be recreated; otherwise it will be reused.
     *
     * @param forceReconnection whether to force reconnection
     */
    public static void connect(boolean forceReconnection) {
        // No callback is queued here, so a failed settings fetch with nothing cached is reported
        // to no one.
        connect(forceReconnection, null);
    }

    /**
     * Ensures that a chat socket instance is available. If a force new connection parameter is
     * provided, the instance will be recreated; otherwise it will be reused.
     *
     * @param forceReconnection whether to force reconnection
     * @param callback          callback for receiving the instance of the socket
     */
    public static void connect(boolean forceReconnection, @Nullable ConnectCallback callback) {
        // Queueing and checking the flag under one monitor means a second caller, arriving while a
        // connect runs, only adds its callback, which the running connect then hands out.
        synchronized (CONNECT_CALLBACKS) {
            if (callback != null) {
                CONNECT_CALLBACKS.add(callback);
            }

            if (connecting) {
                return;
            }

            connecting = true;
        }

        // An existing instance with no forced reconnection skips the settings fetch entirely.
        if (INSTANCE != null && !forceReconnection) {
            // Reuse path: every queued callback gets the existing instance.
            for (ConnectCallback cb : takeCallbacks()) {
                cb.onConnected(INSTANCE);
            }
            return;
        }

        // Forced reconnection tears the old instance down: doDisconnect cancels its init timeout
        // and closes its socket before a new one is built.
        if (INSTANCE != null) {
            final ChatSocket replaced = INSTANCE;
            replaced.doDisconnect();
            // The replaced instance is not used again, so its timer threads are ended, on the
            // socket's event thread after the disconnect, when no event of it can schedule more.
            EventThread.exec(() -> {
                replaced.timeoutTimer.cancel();
                replaced.heartbeatTimer.cancel();
            });
            // Cleared so isActive reports false until create sets the new instance.
            INSTANCE = null;
        }

        ChatCache chatCache = ChatCache.getInstance();

        // Read before the fetch so it can serve as the fallback if fresh settings cannot be saved
        // or cannot be fetched.
        SettingsEvent cachedSettings = chatCache.getSettings();

        SettingsRest.fetchSettings(new SettingsRest.SettingsCallback() {
            @Override
            public void onSettingsLoaded(SettingsEvent settings) {
                // Fresh settings are used only when saveSettings returns true. If saving fails,
                // cached settings are used. If nothing is cached, each queued callback gets
                // SETTINGS_NOT_SAVED: a successful fetch, a false save and an empty cache end in
                // onFailure.
                if (chatCache.saveSettings(settings)) {
                    create(settings);
                } else if (cachedSettings != null) {
                    create(cachedSettings);
                } else {
                    CrispException settingsError = new CrispException(CrispException.SETTINGS_NOT_SAVED);
                    for (ConnectCallback cb : takeCallbacks()) {
                        cb.onFailure(settingsError);
                    }
                }
                // The connecting flag is cleared only once the settings callback fires. If it never
                // fires, later connect() calls only queue their callbacks and nothing is notified.
            }

            @Override
            public void onSettingsFailed(Throwable error) {
                // A failed fetch still builds the socket from cached settings, and the fetch error
                // reaches callbacks only when nothing is cached.
                if (cachedSettings != null) {
                    create(cachedSettings);
                } else {
                    for (ConnectCallback cb : takeCallbacks()) {
                        cb.onFailure(error);
                    }
                }
            }
        });
    }

    /**
     * Builds the instance and hands it to every queued callback without opening the connection;
     * addListener does that. A URISyntaxException from IO.socket clears INSTANCE, and each queued
     * callback gets the exception.
     */
    private static void create(SettingsEvent settings) {
        try {
            INSTANCE = new ChatSocket(settings);
            for (ConnectCallback cb : takeCallbacks()) {
                cb.onConnected(INSTANCE);
            }
        } catch (URISyntaxException e) {
            INSTANCE = null;
            for (ConnectCallback cb : takeCallbacks()) {
                cb.onFailure(e);
            }
        }
    }

    /**
     * Takes the queued callbacks off the list and ends the running connect, both under the list's
     * lock. A callback queued by another thread meanwhile is then either among those taken, or
     * its connect() runs by itself; a callback that calls connect() again is not dropped either.
     */
    private static List<ConnectCallback> takeCallbacks() {
        synchronized (CONNECT_CALLBACKS) {
            // The copy is returned so that callbacks run after the monitor is released, and a slow
            // callback does not block other threads calling connect().
            final List<ConnectCallback> callbacks = new ArrayList<>(CONNECT_CALLBACKS);
            CONNECT_CALLBACKS.clear();
            connecting = false;
            return callbacks;
        }
    }

    /**
     * Builds an instance of the {@link Socket} and registers handlers for various state changes and
     * received actions.
     *
     * @param settings The settings event to fetch the URL path from.
     * @throws URISyntaxException Invalid socket URL value provided in the settings event.
     */
    private ChatSocket(@NonNull SettingsEvent settings) throws URISyntaxException {
        // Runs before the socket is built, so the socket.io loggers already have the SDK level
        // when the client starts logging.
        setupLogging();

        this.settings = settings;

        URL rawURL = settings.getSocketUrl();
        // The host string keeps the scheme, host and port, and the URL path is passed as the
        // socket.io path.
        String socketURL = rawURL.getProtocol() + "://" + rawURL.getAuthority();
        // Only the path is passed on, so any query or fragment in the settings URL is not used.
        String socketPath = rawURL.getPath();

        IO.Options options = new IO.Options();

        // socket.io's own reconnection starts at a 10 s delay and backs off to at most 30 s. Each
        // connection attempt times out after 15 s.
        options.reconnectionDelay = RECONNECT_DELAY;
        options.reconnectionDelayMax = RECONNECT_DELAY_MAX;
        options.timeout = SOCKET_TIMEOUT;
        // WebSocket is the only transport, so there is no fallback to polling.
        options.transports = new String[]{WebSocket.NAME};
        options.path = socketPath;

        // Only builds the client without connecting; a malformed host string throws
        // URISyntaxException here, which create handles.
        socket = IO.socket(socketURL, options);

        registerSocketHandlers();
    }

    /**
     * Checks if the chat socket is currently running and available.
     *
     * @return socket availability
     */
    public static boolean isActive() {
        // The local copy makes the null check and the connected check use the same instance even
        // if INSTANCE is replaced meanwhile.
        ChatSocket instance = INSTANCE;
        return instance != null && instance.isSocketConnected();
    }

    /**
     * Removes listeners with no target {@link WeakReference}.
     */
    private void removeStaleListeners() {
        // Remove stale listener references remaining in the list
        ArrayList<WeakValueReference<ChatListener>> staleListeners = new ArrayList<>(listeners.size());
        // Stale entries are collected first and removed in one call, since iteration runs over the
        // list's snapshot.
        for (WeakValueReference<ChatListener> l : listeners) {
            if (l.get() == null) {
                staleListeners.add(l);
            }
        }
        listeners.removeAll(staleListeners);
    }

    /**
     * Sends all pending actions through the socket. The queue is cleared before sending,
     * so actions that cannot be sent are queued again.
     */
    private void flushPendingActions() {
        // Copying and clearing before sending matters because send re-adds an action when the
        // socket is down. With three queued actions and a drop after the first is sent, the other
        // two end up queued again instead of being lost.
        ArrayList<BaseEvent> actions = new ArrayList<>(pendingActions);
        pendingActions.clear();
        for (BaseEvent action : actions) {
            send(action);
        }
    }

    /**
     * Opens the connection. Initialization timeout is set.
     */
    private void doConnect() {
        // The timeout is started before connecting, so a connection that never reaches session
        // join is torn down after INIT_TIMEOUT. This runs for the first listener and as the retry
        // carried by InitializationException.
        startInitTimeout();
        Crisp.log(Logger.Level.DEBUG, TAG, "Connecting…");
        socket.connect();
    }

    /**
     * Closes the connection. Initialization timeout is removed.
     */
    private void doDisconnect() {
        Crisp.log(Logger.Level.DEBUG, TAG, "Disconnecting…");
        // The timeout is cancelled first so a deliberate disconnect is not later reported as an
        // initialization failure.
        cancelInitTimeout();
        socket.disconnect();
    }

    /**
     * Creates a timeout timer task which will disconnect the socket if the initialization of the chat
     * is not finished after the specified time.
     */
    private synchronized void startInitTimeout() {
        // The synchronized modifier and the lock guard the same field. timeoutTask is also read
        // without the lock in onSocketError and onConnectError to mean "still initializing".
        lock.lock();
        try {
            // A pending timeout is kept rather than restarted, so a second doConnect does not
            // extend the 15 s window.
            if (timeoutTask != null) {
                return;
            }

            Crisp.log(Logger.Level.DEBUG, TAG, "Starting chat initialization timeout of 15 seconds.");

            timeoutTask = new TimerTask() {
                @Override
                public void run() {
                    Crisp.log(Logger.Level.INFO, TAG, "Chat initialization timeout has been exceeded.");
                    // doDisconnect clears timeoutTask, so onConnectError takes its else branch and
                    // passes this InitializationException, which carries doConnect as its retry,
                    // to the listeners unchanged.
                    doDisconnect();
                    onConnectError(new InitializationException(ChatSocket.this::doConnect));
                }
            };

            timeoutTimer.schedule(timeoutTask, INIT_TIMEOUT);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Cancels the initialization timeout task and clears it.
     */
    private synchronized void cancelInitTimeout() {
        lock.lock();
        try {
            if (timeoutTask != null) {
                Crisp.log(Logger.Level.DEBUG, TAG, "Clearing chat initialization timeout.");
                // A cancelled TimerTask cannot be scheduled again, so the field is nulled and
                // startInitTimeout builds a fresh task.
                timeoutTask.cancel();
                timeoutTask = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Creates a timer task which will send a heartbeat with the supplied interval.
     */
    private void startHeartbeat() {
        // Guarded so that repeated session joins do not stack a second periodic task on the same
        // timer.
        if (heartbeatTask == null) {
            Crisp.log(Logger.Level.DEBUG, TAG, "Scheduling heartbeat timer…");
            heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    send(new HeartbeatAction());
                }
            };
            // The first heartbeat goes out 210000 ms after the join and then every 210000 ms; it
            // runs on the timer thread and goes through send like any other action.
            heartbeatTimer.schedule(heartbeatTask, HEARTBEAT_INTERVAL,
                    HEARTBEAT_INTERVAL);
        }
    }

    /**
     * Cancels the heartbeat timer task and clears it.
     */
    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            Crisp.log(Logger.Level.DEBUG, TAG, "Invalidating heartbeat timer…");
            // Only the task is cancelled; the timer thread stays usable for the next
            // startHeartbeat.
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    /**
     * Runs each time the socket connects; it announces the connection to listeners and then either
     * resumes the cached session or starts a new one.
     */
    private void onConnected() {
        Crisp.log(Logger.Level.DEBUG, TAG, "Connected to WebSocket.");

        // Listeners hear of the connection before any session exists, so actions they send now are
        // queued until the session is joined.
        notifyConnected();

        ChatCache chatCache = ChatCache.getInstance();
        String sessionId = null;
        BaseEvent initAction;
        Crisp.log(Logger.Level.DEBUG, TAG, "SESSION CACHE - WEBSOCKET CONNECT");

        SessionJoinedEvent cachedSession = chatCache.getSession();
        if (cachedSession != null) {
            sessionId = cachedSession.getSessionId();
        }

        // sessionId stays null when no session is cached or the cached one has no id; that case
        // sends SessionInitAction with the cached token.
        if (sessionId != null) {
            Crisp.log(Logger.Level.DEBUG, TAG, "Found saved session.");
            initAction = new SessionResumeAction(sessionId);
        } else {
            initAction = new SessionInitAction(chatCache.getToken());
        }

        // The socket is connected at this point, so the init action is emitted at once rather than
        // queued.
        send(initAction);
    }

    private void onDisconnected() {
        Crisp.log(Logger.Level.INFO, TAG, "Disconnected from WebSocket.");
        // Clearing the session keeps a stale one from being replayed to listeners added while
        // offline.
        session = null;
        stopHeartbeat();
        notifyDisconnected();
    }

    private void onSocketError(String name, Object... args) {
        logSocketError(name, args);
        // An error with no arguments is only logged.
        if (args.length <= 0) {
            return;
        }

        // The first argument is matched by equals against error-code constants; anything else,
        // such as a connect error object, falls through to the initialization check.
        Object firstArg = args[0];

        // If we receive a specific error, we cannot recover from this
        // So we reset the session and start a new one
        if (ServerException.INVALID_SESSION.equals(firstArg)) {
            // When resetSession returns false, the session is kept and no new init is sent.
            if (ChatCache.getInstance().resetSession()) {
                // Clear the session it has been reset
                session = null;

                // A new session is started with the cached token; the server's session-joined
                // reply then goes through handleSessionJoined again.
                send(new SessionInitAction(ChatCache.getInstance().getToken()));
            }

            return;
        }

        if (EmailFormatServerException.INVALID_EMAIL_FORMAT.equals(firstArg)) {
            // This is a server side email format error
            notifyError(new EmailFormatServerException(EmailFormatServerException.INVALID_EMAIL_FORMAT));
            return;
        }

        // If we’re not finished initializing the chat when we receive an error, disconnect and report it
        if (timeoutTask != null) {
            doDisconnect();
            onConnectError(new InitializationException(this::doConnect));
        }
    }

    private void onConnectError(Throwable e) {
        logError(e);

        // Both callers here run doDisconnect just before, which clears timeoutTask, so their
        // exception reaches listeners unchanged unless a new timeout was started in between.
        if (timeoutTask != null) {
            doDisconnect();
            notifyError(new InitializationException(this::doConnect));
        } else
            notifyError(e);
    }

    private void handleAction(InboundAction action) {
        String errorCode = action.getError();
        // Any action carrying an error code is handled as a socket error under its own name, and
        // its normal handler is skipped.
        if (errorCode != null) {
            onSocketError(action.getName(), errorCode);
            return;
        }

        // Names with no case are ignored; SessionErrorEvent has none, so it takes effect only
        // through the error check above.
        switch (action.getName()) {
            case SessionCreatedEvent.EVENT -> handleSessionCreated((SessionCreatedEvent) action);
            case SessionJoinedEvent.EVENT_NAME -> handleSessionJoined((SessionJoinedEvent) action);
            case PurgeRequestEvent.EVENT -> handlePurgeRequest((PurgeRequestEvent) action);
            case FeedbackRequestEvent.EVENT -> handleFeedbackRequest((FeedbackRequestEvent) action);
            case FeedbackRatedEvent.EVENT -> handleFeedbackRated((FeedbackRatedEvent) action);
            case StorageSyncEvent.EVENT -> handleStorageSync((StorageSyncEvent) action);
            case ComposeEvent.EVENT -> handleComposeReceived((ComposeEvent) action);
            case MessageSentEvent.EVENT -> handleMessageSent((MessageSentEvent) action);
            case MessageReadEvent.EVENT -> handleMessageRead((MessageReadEvent) action);
            case MessageReceivedEvent.EVENT -> handleMessageReceived((MessageReceivedEvent) action);
            case MessageUpdatedEvent.EVENT -> handleMessageUpdated((MessageUpdatedEvent) action);
            case MessageRemovedEvent.EVENT -> handleMessageRemoved((MessageRemovedEvent) action);
            case UploadUrlEvent.EVENT -> handleUploadUrl((UploadUrlEvent) action);
            case AnimationsListedEvent.EVENT -> handleAnimationsListed((AnimationsListedEvent) action);
            case ArticleSuggestEvent.EVENT -> handleArticleSuggested((ArticleSuggestEvent) action);
            case ArticleSearchEvent.EVENT -> handleArticleSearched((ArticleSearchEvent) action);
            case UsersAvailableEvent.EVENT -> handleUsersAvailable((UsersAvailableEvent) action);
        }
    }

    private void handleSessionCreated(SessionCreatedEvent action) {
        logReceived(action);

        String sid = action.getSessionId();

        // The server created a session, and the client then resumes it by id, which leads to a
        // session-joined reply.
        send(new SessionResumeAction(sid));
    }

    private void handleSessionJoined(SessionJoinedEvent action) {
        // Cancelled first so the init timeout cannot fire after the session is joined.
        cancelInitTimeout();

        logReceived(action);

        ChatCache chatCache = ChatCache.getInstance();

        SessionJoinedEvent cachedSession = chatCache.getSession();

        String cachedSessionId = null;

        if(cachedSession != null) {
            cachedSessionId = cachedSession.getSessionId();
        }

        // A missing cached id, or one that differs from the joined session's id, means the session
        // changed. In that case any cached notification token is unregistered.
        if (cachedSessionId == null || !cachedSessionId.equals(action.getSessionId())) {
            Crisp.log(Logger.Level.INFO, TAG, "Previous session is not the same "
                    + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG)
                    ? ("(" + cachedSessionId + ") ") : "")
                    + "or has not been found.");

            String cachedToken = chatCache.getNotificationToken();
            if(cachedToken != null) {
                Crisp.log(Logger.Level.INFO, TAG, "Unregistering notification token...");
                send(new UnregisterTokenAction(cachedToken));
            }
        }

        action.refreshSync();

        // The field is set only if the cache save succeeds; otherwise listeners still get this
        // action now, but later listeners do not get it replayed.
        if (chatCache.saveSession(action)) {
            this.session = action;
        }

        // Heartbeats start only after a join and stop on disconnect.
        startHeartbeat();

        notifyAction(action);

        // Flushed last, so queued actions go out only after the session exists and listeners have
        // seen the join.
        flushPendingActions();
    }

    private void handlePurgeRequest(PurgeRequestEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleFeedbackRequest(@NonNull FeedbackRequestEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleFeedbackRated(@NonNull FeedbackRatedEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleStorageSync(StorageSyncEvent action) {
        // Logged only; listeners are not notified of storage sync.
        logReceived(action);
    }

    private void handleComposeReceived(ComposeEvent event) {
        logReceived(event);
        notifyAction(event);
    }

    private void handleMessageSent(MessageSentEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleMessageRead(MessageReadEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleMessageReceived(MessageReceivedEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleMessageUpdated(MessageUpdatedEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleMessageRemoved(MessageRemovedEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleUploadUrl(UploadUrlEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleAnimationsListed(AnimationsListedEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleArticleSuggested(ArticleSuggestEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleArticleSearched(ArticleSearchEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void handleUsersAvailable(UsersAvailableEvent action) {
        logReceived(action);
        notifyAction(action);
    }

    private void registerSocketHandlers() {
        // Handlers run on the socket.io event thread. Payload events cast args[0] to JSONObject
        // and parse it, and empty args or a null parse result are dropped. A connect error goes to
        // onSocketError with the raw arguments.
        socket
                .on(Socket.EVENT_CONNECT, args -> ChatSocket.this.onConnected())
                .on(Socket.EVENT_DISCONNECT, args -> ChatSocket.this.onDisconnected())
                .on(Socket.EVENT_CONNECT_ERROR, args -> ChatSocket.this.onSocketError(Socket.EVENT_CONNECT_ERROR, args))
                .on(SessionCreatedEvent.EVENT, args -> {
                    if (args.length > 0) {
                        SessionCreatedEvent event = EventParser.parse((JSONObject) args[0],
                                SessionCreatedEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(SessionJoinedEvent.EVENT_NAME, args -> {
                    if (args.length > 0) {
                        SessionJoinedEvent event = EventParser.parse((JSONObject) args[0],
                                SessionJoinedEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(SessionErrorEvent.EVENT, args -> {
                    if (args.length > 0) {
                        SessionErrorEvent event = EventParser.parse((JSONObject) args[0],
                                SessionErrorEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(PurgeRequestEvent.EVENT, args -> ChatSocket.this.handleAction(new PurgeRequestEvent()))
                .on(FeedbackRequestEvent.EVENT, args -> ChatSocket.this.handleAction(new FeedbackRequestEvent()))
                .on(FeedbackRatedEvent.EVENT, args -> {
                    if (args.length > 0) {
                        FeedbackRatedEvent event = EventParser.parse((JSONObject) args[0],
                                FeedbackRatedEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(StorageSyncEvent.EVENT, args -> {
                    if (args.length > 0) {
                        StorageSyncEvent event = EventParser.parse((JSONObject) args[0],
                                StorageSyncEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(ComposeEvent.EVENT, args -> {
                    if (args.length > 0) {
                        ComposeEvent event = EventParser.parse((JSONObject) args[0],
                                ComposeEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(MessageSentEvent.EVENT, args -> {
                    if (args.length > 0) {
                        MessageSentEvent event = EventParser.parse((JSONObject) args[0],
                                MessageSentEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(MessageReadEvent.EVENT, args -> {
                    if (args.length > 0) {
                        MessageReadEvent event = EventParser.parse((JSONObject) args[0],
                                MessageReadEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(MessageReceivedEvent.EVENT, args -> {
                    if (args.length > 0) {
                        MessageReceivedEvent event = EventParser.parse((JSONObject) args[0],
                                MessageReceivedEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(MessageUpdatedEvent.EVENT, args -> {
                    if (args.length > 0) {
                        MessageUpdatedEvent event = EventParser.parse((JSONObject) args[0],
                                MessageUpdatedEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(MessageRemovedEvent.EVENT, args -> {
                    if (args.length > 0) {
                        MessageRemovedEvent event = EventParser.parse((JSONObject) args[0],
                                MessageRemovedEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(UploadUrlEvent.EVENT, args -> {
                    if (args.length > 0) {
                        UploadUrlEvent event = EventParser.parse((JSONObject) args[0],
                                UploadUrlEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(AnimationsListedEvent.EVENT, args -> {
                    if (args.length > 0) {
                        AnimationsListedEvent event = EventParser.parse((JSONObject) args[0],
                                AnimationsListedEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(ArticleSuggestEvent.EVENT, args -> {
                    if (args.length > 0) {
                        ArticleSuggestEvent event = EventParser.parse((JSONObject) args[0],
                                ArticleSuggestEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(ArticleSearchEvent.EVENT, args -> {
                    if (args.length > 0) {
                        ArticleSearchEvent event = EventParser.parse((JSONObject) args[0],
                                ArticleSearchEvent.class);
                        if (event != null) {
                            ChatSocket.this.handleAction(event);
                        }
                    }
                })
                .on(UsersAvailableEvent.EVENT, args -> {
                    // This event carries a boolean; a missing or non-Boolean argument is dropped.
                    if (args.length > 0 && args[0] instanceof Boolean) {
                        UsersAvailableEvent event = new UsersAvailableEvent((Boolean) args[0]);
                        ChatSocket.this.handleAction(event);
                    }
                });
    }

    private void notifyConnected() {
        // Stale entries are pruned first so that the loop only calls listeners still referenced;
        // the SDK-wide hook runs after every listener.
        removeStaleListeners();

        for (WeakReference<ChatListener> l : listeners) {
            l.get().onConnected();
        }

        Crisp.onSocketConnected();
    }

    private void notifyDisconnected() {
        removeStaleListeners();

        for (WeakReference<ChatListener> l : listeners) {
            l.get().onDisconnected();
        }

        Crisp.onSocketDisconnected();
    }

    private void notifyError(Throwable e) {
        removeStaleListeners();

        for (WeakReference<ChatListener> l : listeners) {
            // Unlike the connect and disconnect paths, errors go only to listeners and have no
            // Crisp hook.
            l.get().onError(e);
        }
    }

    private void notifyAction(@NonNull InboundAction action) {
        removeStaleListeners();

        for (WeakReference<ChatListener> l : listeners) {
            l.get().onAction(action);
        }
    }

    private void setupLogging() {

        // Runs on every instance construction; the SDK's current log level is mapped to a
        // java.util.logging level and applied to the socket.io and engine.io loggers.
        CrispLogHandler.installRootHandler(new CrispLogHandler());

        Level level = Crisp.getLogLevel().toJavaLevel();

        java.util.logging.Logger.getLogger(IO.class.getName()).setLevel(level);
        java.util.logging.Logger.getLogger(Socket.class.getName()).setLevel(level);
        java.util.logging.Logger.getLogger(Manager.class.getName()).setLevel(level);
        java.util.logging.Logger.getLogger(WebSocket.class.getName()).setLevel(level);
        java.util.logging.Logger.getLogger(io.socket.engineio.client.Socket.class.getName()).setLevel(level);
    }

    private void logReceived(@NonNull InboundAction action) {
        // At DEBUG or finer, the full log string follows the action name; otherwise only the name
        // is logged.
        Crisp.log(Logger.Level.INFO, TAG, "Received action " + action.getName()
                + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? ("\n" + action.toLogString()) : ""));
    }

    private void logSent(BaseEvent action) {
        Crisp.log(Logger.Level.INFO, TAG, "Sending action " + action.getName()
                + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? ("\n" + action.toLogString()) : ""));
    }

    private void logError(Throwable e) {
        Crisp.log(Logger.Level.ERROR, TAG, e.toString());
    }

    private void logSocketError(String name, Object... args) {
        // Each argument goes on its own tab-indented line, with commas between them. Two arguments
        // a and b give "Args: [\n\ta,\n\tb\n]", and no arguments give "Args: [\n\n]".
        StringBuilder errorMessage = new StringBuilder("Args: [\n");

        int limit = args.length;
        int index = 0;

        for (Object o : args) {
            errorMessage.append('\t').append(o);
            if (++index < limit) {
                errorMessage.append(",\n");
            }
        }

        errorMessage.append("\n]");

        Crisp.log(Logger.Level.ERROR, TAG, "A websocket error occured.\nName: "
                + name + "\n" + errorMessage);
    }

    /**
     * Tells if the socket associated with this instance is connected.
     * Returns false if the socket has not been created.
     *
     * @return socket connection state
     */
    public boolean isSocketConnected() {
        return socket != null && socket.connected();
    }

    /**
     * Adds a listener for the chat socket. Connection happens if this is the first listener added.
     *
     * @param listener listener to add
     */
    public void addListener(@NonNull ChatListener listener) {
        WeakValueReference<ChatListener> weakRef = new WeakValueReference<>(listener);

        // Adding the same listener twice is a no-op, so it is not replayed or connected again.
        if (listeners.contains(weakRef)) {
            return;
        }

        if (listeners.add(weakRef)) {
            int nbListeners = listeners.size();

            Crisp.log(Logger.Level.DEBUG, TAG, "Adding listener. Number of listeners is " + nbListeners + '.');

            // Settings and the joined session are replayed to the new listener before any connect
            // notification, so it starts with the current state.
            if (this.settings != null) {
                listener.onAction(this.settings);
                // The SDK-wide settings hook runs again for each listener added, not once per
                // instance.
                Crisp.onSettingsLoaded(settings);
            }

            if (this.session != null) {
                listener.onAction(this.session);
            }

            // The first listener opens the connection. Later ones get onConnected at once, even if
            // the socket has not finished connecting.
            if (nbListeners == 1) {
                doConnect();
            } else {
                listener.onConnected();
            }
        }
    }

    /**
     * Removes the supplied listener from the collection.
     * Disconnects the socket if there aren’t any remaining listeners.
     *
     * @param listener listener to remove
     */
    public void removeListener(@NonNull ChatListener listener) {
        WeakReference<ChatListener> weakRef = new WeakValueReference<>(listener);

        if (listeners.remove(weakRef)) {
            Crisp.log(Logger.Level.DEBUG, TAG, "Removing listener. Number of listeners is " + listeners.size() + '.');
            // The last removal closes the socket, but INSTANCE is kept, so the next addListener
            // reconnects the same instance.
            if (listeners.isEmpty()) {
                doDisconnect();
            }
        }
    }

    /**
     * Sends an action to the websocket. If the socket is not connected yet, the action is queued
     * until it is.
     *
     * @param action action to send
     */
    public void send(BaseEvent action) {
        // A disconnected socket queues the action, and it waits until a session is joined rather
        // than just until the socket connects. A connected socket emits at once, even before the
        // session join.
        if (!isSocketConnected()) {
            pendingActions.add(action);
        } else {
            String eventName = action.getName();
            JSONObject payload = action.toJson();
            logSent(action);
            socket.emit(eventName, payload);
        }
    }
}
