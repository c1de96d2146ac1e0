package im.crisp.client.internal.bus;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.action.ChatAction;
import im.crisp.client.internal.cache.ChatCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatSettings;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.dto.ContactChannels;
import im.crisp.client.internal.error.EmailFormatServerException;
import im.crisp.client.internal.error.InitializationException;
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
import im.crisp.client.internal.event.UploadUrlEvent;
import im.crisp.client.internal.event.UsersAvailableEvent;
import im.crisp.client.internal.form.AnimationMessage;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.form.MessageContent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.outgoing.AnimationListAction;
import im.crisp.client.internal.outgoing.AvatarSubmitAction;
import im.crisp.client.internal.outgoing.BotScenarioAction;
import im.crisp.client.internal.outgoing.CompanySubmitAction;
import im.crisp.client.internal.outgoing.CompositionEvent;
import im.crisp.client.internal.outgoing.EditMessageAction;
import im.crisp.client.internal.outgoing.EmailSubmitAction;
import im.crisp.client.internal.outgoing.EventType;
import im.crisp.client.internal.outgoing.EventsAction;
import im.crisp.client.internal.outgoing.FcmAction;
import im.crisp.client.internal.outgoing.HelpdeskSearchAction;
import im.crisp.client.internal.outgoing.HelpdeskSuggestAction;
import im.crisp.client.internal.outgoing.MessageAction;
import im.crisp.client.internal.outgoing.MessageEvent;
import im.crisp.client.internal.outgoing.MessageReceivedAction;
import im.crisp.client.internal.outgoing.MessageStatusAction;
import im.crisp.client.internal.outgoing.MessagesReadAction;
import im.crisp.client.internal.outgoing.NameUpdateAction;
import im.crisp.client.internal.outgoing.NicknameAction;
import im.crisp.client.internal.outgoing.PendingMessageAction;
import im.crisp.client.internal.outgoing.PhoneSubmitAction;
import im.crisp.client.internal.outgoing.PreviewEvent;
import im.crisp.client.internal.outgoing.RatingAction;
import im.crisp.client.internal.outgoing.SegmentsAction;
import im.crisp.client.internal.outgoing.SessionDataAction;
import im.crisp.client.internal.outgoing.SessionTokenAction;
import im.crisp.client.internal.outgoing.TypingEvent;
import im.crisp.client.internal.outgoing.UnregisterTokenAction;
import im.crisp.client.internal.event.BaseEvent;
import im.crisp.client.internal.action.InboundAction;
import im.crisp.client.internal.util.DeviceUtils;
import im.crisp.client.internal.util.JsonObjectUtils;
import im.crisp.client.internal.util.WeakValueReference;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton event bus for the Crisp chat library.
 * Acts as the internal bus, passing along events from the outside world to the internal world and
 * vice versa.
 * <p>
 * Works as the main point of interaction between internal data and external APIs. This does three
 * things:
 * <ol>
 *     <li>Passes along public API commands to the socket</li>
 *     <li>Stores & fetches data from the {@link ChatCache}</li>
 *     <li>Dispatches events to listeners</li>
 * </ol>
 * <p>
 * Session data and segments are scheduled and sent in bulk to the socket.
 */
public final class ChatEventBus implements ChatSocket.ChatListener {

    /**
     * Delay, in milliseconds, before session data and segments are sent in bulk.
     */
    private static final int SEND_DELAY_MS = 1000 * 6;

    /**
     * Delay, in milliseconds, before the waiting game state is set to possible.
     */
    private static final int INACTIVITY_DELAY_MS = 1000 * 60;

    /**
     * Period, in milliseconds, of the check on pending messages.
     */
    private static final int PERIODIC_CHECK_MS = 5000;

    /** Number of helpdesk results or suggestions asked for. */
    private static final int HELPDESK_LIMIT = 8;

    /** Age, in milliseconds, after which a pending message is acknowledged locally. */
    private static final int STALE_MESSAGE_MS = 30 * 1000;

    /**
     * Log tag for bus
     */
    private static final String TAG = "CrispBus";

    /** Singleton instance. */
    @Nullable
    private static ChatEventBus instance;

    /**
     * All registered listeners.
     */
    private final ArrayList<WeakValueReference<ChatEventListener>> listeners = new ArrayList<>();

    /**
     * Main data store (cache) in use.
     */
    private final ChatCache store;

    /**
     * Session keys that have been scheduled to be sent to Crisp servers.
     */
    @NonNull
    private final JsonObject pendingSessionData;

    /**
     * Main timer for {@link #scheduleSessionDataSend()}
     */
    @NonNull
    private final Timer sessionDataTimer;

    /**
     * TimerTask scheduled by {@link #scheduleSessionDataSend()}.
     */
    @Nullable
    private TimerTask sessionDataTask;

    /**
     * Session segments that have been scheduled to be sent to Crisp servers.
     */
    @NonNull
    private final List<String> pendingSegments;
    
    /**
     * True while a queued segment batch must replace the server list instead of adding to it.
     */
    private boolean replaceSegments;

    /**
     * Main timer for {@link #scheduleSegmentsSend()}
     */
    @NonNull
    private final Timer segmentsTimer;

    /**
     * TimerTask scheduled by {@link #scheduleSegmentsSend()}.
     */
    @Nullable
    private TimerTask segmentsTask;

    /**
     * Main timer for {@link #scheduleGameTimer()}.
     */
    @NonNull
    private final Timer gameTimer;

    /**
     * TimerTask scheduled by {@link #scheduleGameTimer()}.
     */
    @Nullable
    private TimerTask gameTask;

    /**
     * Main timer for {@link #scheduleTimeout} that stops compose when time's up.
     */
    @NonNull
    private final Timer timeoutTimer;

    /**
     * TimerTask that is currently waiting after {@link #scheduleTimeout}.
     */
    @Nullable
    private TimerTask timeoutTask;

    /**
     * Main timer for {@link #startStaleMessageCheck()} that acknowledges messages that are taking
     * too much time processing.
     */
    @NonNull
    private final Timer staleTimer;

    /**
     * TimerTask that is currently running after {@link #startStaleMessageCheck()}.
     */
    @Nullable
    private TimerTask staleTask;

    /**
     * Constructs a new bus without any listeners.
     */
    public ChatEventBus() {
        // The cache is the shared singleton, so data stored here is visible to every caller of
        // ChatCache.getInstance().
        this.store = ChatCache.getInstance();
        this.pendingSessionData = new JsonObject();
        this.sessionDataTimer = new Timer();
        this.sessionDataTask = null;
        this.pendingSegments = new ArrayList<>();
        this.segmentsTimer = new Timer();
        this.segmentsTask = null;
        this.gameTimer = new Timer();
        this.gameTask = null;
        this.timeoutTimer = new Timer();
        this.timeoutTask = null;
        this.staleTimer = new Timer();
        this.staleTask = null;
    }

    /**
     * Initializes and returns the singleton instance for this class.<br>
     * If the instance has not been created yet, it will be.
     *
     * @return Singleton instance
     */
    @NonNull
    public static ChatEventBus getInstance() {
        // Creation is not synchronized, so the first call is expected to come from one thread.
        if (instance == null) instance = new ChatEventBus();
        return instance;
    }

    /**
     * Stores a contact (email or phone) on the session and sends it to the socket.
     * Removes the temporary contact request message if there is one.
     *
     * @param identifier Visitor identifier type
     * @param value Contact value
     * @param nickname Optional nickname
     * @return Was contacted successfully or not?
     */
    private boolean submitContact(
        @NonNull ChatSettings.VisitorIdentifier identifier,
        @NonNull String value,
        @Nullable String nickname
    ) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        // The message is read before any change, so that its removal can still be dispatched after
        // it is deleted.
        final ChatMessage contactRequestMessage = cache.getMessage(DeviceUtils.contactRequestId);

        // Without a joined session nothing is stored or sent, and the call reports failure.
        if (event == null) return false;

        final BaseEvent action;
        if (identifier == ChatSettings.VisitorIdentifier.EMAIL) {
            event.setEmail(value);
            action = new EmailSubmitAction(value, nickname);
        } else if (identifier == ChatSettings.VisitorIdentifier.PHONE) {
            event.setPhone(value);
            action = new PhoneSubmitAction(value);
        } else {
            action = null;
        }
        // When the identifier is neither email nor phone, the session is still changed in memory
        // but never saved or sent.
        if (action == null
                || !cache.saveSession(event)
                || (contactRequestMessage != null && !cache.deleteMessage(DeviceUtils.contactRequestId))) {
            return false;
        }

        dispatchSessionJoined(event);
        if (contactRequestMessage != null) dispatchMessageRemoved(contactRequestMessage);

        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(action);
                // The account state is sent after the contact itself.
                socket.send(EventType.of(event.getState()));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        return true;
    }

    /**
     * Called when a session has been joined.
     * Processes the session's messages and temporary messages, then schedules pending data.
     *
     * @param event Broadcast event
     */
    private void onSessionJoined(@NonNull SessionJoinedEvent event) {
        final ChatCache cache = ChatCache.getInstance();

        // The account is saved and sent only when activating it changed something and the save
        // succeeded.
        if (event.createAlertIfMissing() && cache.saveSession(event)) {
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                    socket.send(EventType.of(event.getState()));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
        }

        // The session ID is saved before the processing steps below, which may send session-bound
        // events.
        Crisp.onSessionLoaded(event.getSessionId());

        // The temporary first message is set up before the session messages are replayed into the
        // cache.
        sendFirstMessage();
        processSessionMessages(event);
        processPendingMessages(event);
        sendContactRequestMessage();
        sendNotificationMessage();
        scheduleGameIfNeeded(event);
        sendFeedbackMessage(event);
        handleCompose(event.getCompose());
        // Data and segments queued before the session existed are scheduled again, now that a
        // session is there to receive them.
        scheduleSessionDataSend();
        scheduleSegmentsSend();
        // Listeners get the session last, once every step above has updated it.
        dispatchSessionJoined(event);
    }

    /**
     * Sends the unregister request to the socket, if there is a push token, then tells the
     * listeners that the session is reset.
     */
    private void onPurgeRequested() {
        final String token = ChatCache.getInstance().getNotificationToken();
        // Without a push token there is nothing to unregister, so the reset is dispatched at once.
        if (token == null) {
            dispatchSessionReset();
            return;
        }

        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new UnregisterTokenAction(token));
                dispatchSessionReset();
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
                // The reset is dispatched whether or not the socket connects, so listeners are
                // never left waiting.
                dispatchSessionReset();
            }
        });
    }

    /**
     * Cancels scheduled session data for sending.
     */
    private void cancelSessionDataSend() {
        if (sessionDataTask != null) {
            sessionDataTask.cancel();
            sessionDataTask = null;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session data sending cancelled");
        }
    }

    /**
     * Schedules sending of the session data associated with this chat.
     * This is so that multiple data additions can be combined into a single request.
     */
    private void scheduleSessionDataSend() {
        sessionDataTask = new TimerTask() {
            @Override
            public void run() {
                // When the socket is not active, the pending data is kept rather than cleared, and
                // it waits for a later scheduled send.
                // The lock keeps data added meanwhile from being cleared unsent.
                synchronized (pendingSessionData) {
                    if (JsonObjectUtils.isEmpty(pendingSessionData) || !ChatSocket.isActive()) {
                        return;
                    }

                    // A deep copy is sent for the same reason: the pending object is cleared right
                    // after this call, while the socket send happens later.
                    sendSessionData(pendingSessionData.deepCopy());

                    JsonObjectUtils.clear(pendingSessionData);
                }
            }
        };

        sessionDataTimer.schedule(sessionDataTask, SEND_DELAY_MS);
        Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session data sending scheduled");
    }

    /**
     * Merges a session data to the store as well as the socket connection.
     *
     * @param data to send
     */
    private void sendSessionData(@NonNull final JsonObject data) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;
        event.mergeData(data);

        if (!cache.saveSession(event)) return;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new SessionDataAction(data));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Cancels scheduled session segments for sending.
     */
    private void cancelSegmentsSend() {
        if (segmentsTask != null) {
            segmentsTask.cancel();
            segmentsTask = null;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session segments sending cancelled");
        }
    }

    /**
     * Schedules the association of a list of segments to the session data associated.
     * This is so that multiple actions can then be combined into a single request (instead of N individual requests).
     */
    private void scheduleSegmentsSend() {
        segmentsTask = new TimerTask() {
            @Override
            public void run() {
                // An empty list is still sent when an overwrite was requested, so that clearing
                // all segments reaches the server.
                // The lock keeps segments set meanwhile from being cleared unsent.
                synchronized (pendingSegments) {
                    if ((pendingSegments.isEmpty() && !replaceSegments) || !ChatSocket.isActive()) {
                        return;
                    }

                    // The list is copied before it is cleared, because the send runs later inside
                    // a connect callback and would otherwise see the emptied list.
                    sendSegments(new ArrayList<>(pendingSegments), replaceSegments);
                    pendingSegments.clear();
                    replaceSegments = false;
                }
            }
        };

        segmentsTimer.schedule(segmentsTask, SEND_DELAY_MS);
        Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session segments sending scheduled");
    }

    /**
     * Associates a list of string segments to the session data associated with this chat.
     *
     * @param segments to sync
     * @param overwrite Whether to overwrite the persisted segments.
     */
    private void sendSegments(@NonNull final List<String> segments, final boolean overwrite) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;
        event.updateSegments(segments, overwrite);

        if (!cache.saveSession(event)) return;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new SegmentsAction(segments, overwrite));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Handles when the users' availability has been updated.
     *
     * @param event Fired event
     */
    private void handleUsersAvailable(@NonNull UsersAvailableEvent event) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent sessionEvent = cache.getSession();

        if (sessionEvent == null) return;

        // Update users & availability
        sessionEvent.setUsersAvailable(event.getAvailability());
        sessionEvent.setLastAvailable(new Date());

        if (!cache.saveSession(sessionEvent)) return;
        dispatchSessionJoined(sessionEvent);
    }

    /**
     * Process all session messages.
     *
     * @param event Fired event
     */
    private void processSessionMessages(@NonNull SessionJoinedEvent event) {
        final ChatCache cache = ChatCache.getInstance();
        final List<ChatMessage> messages = event.getMessages();
        final List<Long> readReceivedMessages = new ArrayList<>(messages.size());
        final List<Long> readSentMessages = new ArrayList<>(messages.size());

        for (ChatMessage message : messages) {
            final long messageId = message.getId();
            final boolean fromUser = message.isFromUser();
            // A message already cached is replayed as an update, which skips the added dispatch.
            if (cache.hasMessage(messageId)) {
                handleEvent(MessageUpdatedEvent.fromChatMessage(message), true);
            } else if (fromUser) {
                handleEvent(MessageSentEvent.fromChatMessage(message), true);
            } else {
                handleEvent(MessageReceivedEvent.fromChatMessage(message), true);
            }
            // Only messages already flagged read are collected. Unread ones are left for the
            // visitor to read.
            if (!message.isRead()) continue;
            if (fromUser) {
                readSentMessages.add(messageId);
            } else {
                readReceivedMessages.add(messageId);
            }
        }

        // Incoming read messages are marked silently. Only the visitor's own read messages are
        // dispatched, and only when the cache reports a change.
        cache.markMessagesRead(readReceivedMessages);
        if (cache.markMessagesRead(readSentMessages)) dispatchMessagesRead(readSentMessages);
    }

    /**
     * Process all session pending messages.
     *
     * @param event Fired event
     */
    private void processPendingMessages(@NonNull SessionJoinedEvent event) {
        final ChatCache cache = ChatCache.getInstance();
        final List<ChatMessage> pendingMessages = event.getPendingMessages();

        // Unlike session messages, pending ones go through onAction and so are handled as live
        // events, with acknowledgements sent.
        for (ChatMessage message : pendingMessages) {
            if (cache.hasMessage(message.getId())) {
                onAction(MessageUpdatedEvent.fromChatMessage(message));
            } else {
                onAction(MessageReceivedEvent.fromChatMessage(message));
            }
        }
    }

    /**
     * Adds or updates a sent message and sends/dispatches the necessary events.
     *
     * @param event Fired event
     * @param fromInternalSocket Is this event replayed internally (no acknowledgement is sent)?
     */
    private void handleMessageSent(@NonNull MessageSentEvent event, boolean fromInternalSocket) {
        final ChatCache cache = ChatCache.getInstance();
        ChatMessage message = event.toChatMessage();
        final long messageId = message.getId();
        // The incoming copy is merged with any cached copy of the same ID first, so fields known
        // only locally survive the update or the add that follows.
        message.mergeWith(cache.getMessage(messageId));

        // Replayed messages that are new to the cache are announced as added. Live events update
        // the cached copy, or add it if it is missing, without an added dispatch.
        if (fromInternalSocket && cache.addMessage(message)) {
            message = cache.getMessage(messageId);
            dispatchMessageSent(message);
        } else if (cache.updateMessage(message, true) || cache.addMessage(message)) {
            message = cache.getMessage(messageId);
        }
        // Acknowledging returns null when nothing changed, and then no update is dispatched or
        // sent.
        final ChatMessage updatedMessage = cache.acknowledgeMessage(message, true);
        if (updatedMessage != null) {
            dispatchMessageUpdated(updatedMessage);

            // Replayed events neither send an acknowledgement nor notify the external API, so a
            // session replay does not echo messages back.
            if (!fromInternalSocket) {
                ChatSocket.connect(new ChatSocket.ConnectCallback() {
                    @Override
                    public void onConnected(@NonNull ChatSocket socket) {
                        socket.send(EventType.of(updatedMessage));
                    }

                    @Override
                    public void onFailure(@NonNull Throwable error) {
                    }
                });
                notifyMessageSent(updatedMessage);
            }
        }

        // The stale check stops as soon as the cache holds no more pending messages, whichever
        // path emptied it.
        if (store.getPendingMessages().isEmpty()) {
            // We don't have any other messages to send/update
            stopStaleMessageCheck();
        }
    }

    /**
     * Update a message and sends/dispatches the necessary events.
     *
     * @param event Fired event
     * @param fromInternalSocket Is this event replayed internally (no acknowledgement is sent)?
     */
    private void handleMessageUpdated(@NonNull MessageUpdatedEvent event, boolean fromInternalSocket) {
        final ChatCache cache = ChatCache.getInstance();
        final long messageId = event.getMessageId();
        final ChatMessage existingMessage = cache.getMessage(messageId);

        if (existingMessage == null) return;

        // A message still pending locally is only acknowledged here. Its content is not replaced,
        // and the type check below is skipped.
        if (cache.hasPendingMessageId(messageId)) {
            final ChatMessage updatedMessage = cache.acknowledgeMessage(existingMessage, true);

            if (updatedMessage != null) {
                if (!fromInternalSocket) {
                    ChatSocket.connect(new ChatSocket.ConnectCallback() {
                        @Override
                        public void onConnected(@NonNull ChatSocket socket) {
                            socket.send(new MessageAction(updatedMessage));
                            socket.send(EventType.of(updatedMessage));
                        }

                        @Override
                        public void onFailure(@NonNull Throwable error) {
                        }
                    });
                    notifyMessageReceived(updatedMessage);
                }
                dispatchMessageUpdated(updatedMessage);
            }

            if (store.getPendingMessages().isEmpty()) {
                // We don't have any other messages to send/update
                stopStaleMessageCheck();
            }

            return;
        }

        // Only update the content when its type is unchanged
        final MessageContent updatedContent = event.getContent();
        // A content class that has no entry in the map yields null and is therefore rejected,
        // along with any change of type.
        if (ChatMessage.ContentType.CLASS_TO_TYPE.get(updatedContent.getClass()) != existingMessage.getType()) return;

        existingMessage.setContent(updatedContent);
        // Listeners and the socket hear nothing when the cache rejects the update.
        if (!cache.updateMessage(existingMessage, false)) return;

        if (!fromInternalSocket) {
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                    socket.send(new MessageAction(existingMessage));
                    socket.send(EventType.of(existingMessage));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
            notifyMessageReceived(existingMessage);
        }

        dispatchMessageReceived(existingMessage);
    }

    /**
     * Handles when a new read event has been sent from the server and saves it to the cache.
     *
     * @param event Fired event
     */
    private void handleMessageRead(@NonNull MessageReadEvent event) {
        final ChatCache cache = ChatCache.getInstance();
        final List<Long> ids = event.getMessageIds();
        if (!cache.markMessagesRead(ids)) return;
        dispatchMessagesRead(ids);

        final List<ChatMessage> messages = cache.getMessagesById(ids);
        if (messages.isEmpty()) return;

        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(messages));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Adds a new message and sends off acknowledgement messages.
     *
     * @param event Fired event
     * @param fromInternalSocket Is this event replayed internally (no acknowledgement is sent)?
     */
    private void handleMessageReceived(@NonNull MessageReceivedEvent event, boolean fromInternalSocket) {
        final ChatCache cache = ChatCache.getInstance();
        final ChatMessage message = event.toChatMessage();

        // Receipt is confirmed to the socket before the cache is checked, so a duplicate message
        // that addMessage rejects is still acknowledged.
        if (!fromInternalSocket) {
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                    socket.send(new MessageReceivedAction(message));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
        }

        // Duplicate or rejected messages stop here, before any dispatch, notification or session
        // state change.
        if (!cache.addMessage(message)) return;

        dispatchMessageAdded(message);
        if (!fromInternalSocket) {
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                    socket.send(new MessageAction(message));
                    socket.send(EventType.of(message));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
            notifyMessageReceived(message);
            updateSessionState(message);

            // An arriving message ends any compose indicator shown for it.
            handleCompose(ComposeEvent.stop());
        }
    }

    /**
     * Adds a new message and performs the necessary updates.
     *
     * @param message to save
     * @return Success or not?
     */
    private boolean tryAddMessage(@NonNull ChatMessage message) {
        if (!ChatCache.getInstance().addMessage(message)) return false;

        dispatchMessageAdded(message);
        notifyMessageReceived(message);
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(MessageStatusAction.of(message));
                socket.send(EventType.of(message));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        updateSessionState(message);

        return true;
    }

    /**
     * Removes a message and dispatches necessary events after doing so.
     *
     * @param event Fired event
     */
    private void handleMessageRemoved(@NonNull MessageRemovedEvent event) {
        final ChatCache cache = ChatCache.getInstance();
        final long messageId = event.getMessageId();
        final ChatMessage oldMessage = cache.getMessage(messageId);
        if (oldMessage == null) return;

        if (cache.deleteMessage(messageId)) {
            oldMessage.setRemoved(true);
            dispatchMessageRemoved(oldMessage);
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                    socket.send(EventType.of(oldMessage));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
        }
    }

    /**
     * Updates the session state after a message was added: its last user, its waiting flag and
     * its waiting game state.
     *
     * @param message Message to check the user with
     */
    private void updateSessionState(@NonNull ChatMessage message) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;

        final SessionState state = event.getState();
        final ChatUser operator = message.getUser();
        boolean dirty = false;

        // The user of the message becomes the last user only when it differs, and a change marks
        // the session for saving.
        if (!operator.equals(state.getOperator())) {
            state.setOperator(operator);
            dirty = true;
        }

        if (state.hasWaitReply()) {
            state.setWaitReply(false);
            dirty = true;
        }

        // A new message clears a game state that was already possible, and otherwise cancels the
        // pending inactivity timer that would make it possible.
        if (state.isGamePossible()) {
            setGameState(null);
        } else {
            cancelGameTimer();
        }

        // The session is saved, dispatched and sent only when a field above changed.
        if (dirty && cache.saveSession(event)) {
            dispatchSessionJoined(event);
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                    socket.send(EventType.of(state));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
        }
    }

    /**
     * Sets the session's waiting game state, then shows or removes the game request message.
     *
     * @param game Game state to send
     */
    private void setGameState(@Nullable SessionState.Intent.Game game) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;

        final SessionState state = event.getState();
        state.setGame(game);

        if (!cache.saveSession(event)) return;
        dispatchSessionJoined(event);
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(state));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });

        // Only the possible state shows the game request; every other state, null included,
        // removes it.
        if (game == SessionState.Intent.Game.POSSIBLE) {
            sendGameRequest();
            return;
        }
        removeGameRequest();
    }

    /**
     * Helper method to set game timer
     */
    private void scheduleGameTimer() {
        // Any earlier timer is cancelled first, so at most one game task is waiting and the
        // delay restarts from this call.
        cancelGameTimer();
        gameTask = new TimerTask() {
            @Override
            public void run() {
                setGameState(SessionState.Intent.Game.POSSIBLE);
            }
        };
        // After a minute with no cancellation, the game becomes possible.
        gameTimer.schedule(gameTask, INACTIVITY_DELAY_MS);
    }

    /**
     * Helper method to clear game timer
     */
    private void cancelGameTimer() {
        if (gameTask != null) {
            gameTask.cancel();
            gameTask = null;
        }
    }

    /**
     * Sets the feedback state to default, if no feedback state is set yet, and adds the feedback
     * message.
     */
    private void handleFeedbackRequest() {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        final SessionState accountState = event != null ? event.getState() : null;

        // An existing feedback state is never overwritten here, so repeated requests add no
        // duplicate message.
        if (accountState == null || accountState.hasFeedback()) {
            return;
        }

        accountState.setFeedback(SessionState.Intent.Feedback.DEFAULT);
        if (!cache.saveSession(event)) return;

        dispatchSessionJoined(event);
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(accountState));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });

        final ChatMessage feedbackRequestMessage = ChatMessage.createFeedbackMessage();
        if (feedbackRequestMessage != null && cache.addMessage(feedbackRequestMessage)) {
            dispatchMessageAdded(feedbackRequestMessage);
        }
    }

    /**
     * Sends the rated msg confirmation.
     */
    private void handleFeedbackRated() {
        // The confirmation message is added only when the submitted state was saved.
        if (!setFeedbackState(SessionState.Intent.Feedback.SUBMITTED)) return;
        final ChatMessage feedbackMessage = ChatMessage.createFeedbackSubmittedMessage();
        if (feedbackMessage != null && ChatCache.getInstance().addMessage(feedbackMessage)) {
            dispatchMessageAdded(feedbackMessage);
        }
    }

    /**
     * Sets the session's feedback state and removes the temporary feedback message.
     *
     * @param feedback State to send
     * @return Operation successful
     */
    private boolean setFeedbackState(@NonNull SessionState.Intent.Feedback feedback) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event == null) return false;

        final SessionState state = event.getState();
        state.setFeedback(feedback);

        if (!cache.saveSession(event)) return false;
        dispatchSessionJoined(event);
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(state));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });

        // The temporary feedback message goes whatever new state is set.
        final ChatMessage defaultFeedbackMessage = cache.getMessage(DeviceUtils.feedbackMessageId);
        if (defaultFeedbackMessage != null && cache.deleteMessage(DeviceUtils.feedbackMessageId)) {
            dispatchMessageRemoved(defaultFeedbackMessage);
        }

        return true;
    }

    /**
     * Handles the situation when Crisp server returns 'email:invalid_format' by clearing the
     * session's account and sending it again.
     */
    private void onEmailInvalid() {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event == null) return;

        event.markEmailInvalid();
        if (!cache.saveSession(event)) return;

        dispatchSessionJoined(event);
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(event.getState()));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Adds or updates the temporary first message.
     */
    private void sendFirstMessage() {
        final ChatCache cache = ChatCache.getInstance();
        final ChatMessage newFirstMessage = ChatMessage.createFirstMessage();

        // Replace the temporary first message
        if (cache.getMessages().isEmpty() || !cache.hasMessage(DeviceUtils.firstMessageId)) {
            if (newFirstMessage != null && cache.addMessage(newFirstMessage)) {
                dispatchMessageAdded(newFirstMessage);
            }
        } else if (newFirstMessage != null && cache.updateMessage(newFirstMessage, false)) {
            dispatchMessageReceived(newFirstMessage);
        }
    }

    /**
     * Replaces or removes the temporary contact request message.
     */
    private void sendContactRequestMessage() {
        final ChatCache cache = ChatCache.getInstance();
        // The contact request message is touched only when the cache reports unread messages.
        if (!cache.hasUnreadMessages()) return;

        final ChatMessage contactRequest = ChatMessage.createContactRequest();
        if (contactRequest != null) {
            final ChatMessage oldContactRequest = cache.getMessage(DeviceUtils.contactRequestId);
            contactRequest.mergeWith(oldContactRequest);
            // A replacement is added only after the old copy is deleted. Were the delete to fail,
            // neither branch runs and the old message stays.
            if (oldContactRequest != null && cache.deleteMessage(DeviceUtils.contactRequestId) && cache.addMessage(contactRequest)) {
                //The old message has been deleted, we can add the new one.
                dispatchMessageReceived(contactRequest);
            } else if (oldContactRequest == null && cache.addMessage(contactRequest)) {
                //If there wasn't any old message, we just add the new one.
                dispatchMessageAdded(contactRequest);
            }
        } else {
            ChatMessage oldContactRequest = cache.getMessage(DeviceUtils.contactRequestId);
            if (oldContactRequest != null && cache.deleteMessage(DeviceUtils.contactRequestId)) {
                dispatchMessageRemoved(oldContactRequest);
            }
        }
    }

    /**
     * Shows, removes or schedules the game request, if the waiting game is enabled.
     *
     * @param event The event
     */
    private void scheduleGameIfNeeded(@NonNull SessionJoinedEvent event) {
        final ChatCache cache = ChatCache.getInstance();
        final SettingsEvent websiteSettings = cache.getSettings();
        final boolean gameEnabled = websiteSettings != null && websiteSettings.isWaitGameEnabled();
        final boolean chatAlreadyStarted = cache.hasUnreadMessages();
        // The game is handled only when it is enabled in the website settings and the chat has
        // started.
        if (!gameEnabled || !chatAlreadyStarted) {
            return;
        }

        final boolean gamePossible = event.getState().isGamePossible();
        // New messages since the last game request reset the game state, or cancel its timer,
        // instead of asking again.
        if (cache.hasOperatorMessages()) {
            if (gamePossible) {
                setGameState(null);
            } else {
                cancelGameTimer();
            }
        } else if (gamePossible) {
            sendGameRequest();
        } else {
            scheduleGameTimer();
        }
    }

    /**
     * Adds or replaces the game request message.
     */
    private void sendGameRequest() {
        final ChatMessage gameRequestMessage = ChatMessage.createGameRequest();
        if (gameRequestMessage == null) return;

        final ChatCache cache = ChatCache.getInstance();
        final ChatMessage oldGameRequestMessage = cache.getMessage(DeviceUtils.gameRequestId);

        // The new request is merged with the old one before replacing it under the same ID.
        gameRequestMessage.mergeWith(oldGameRequestMessage);

        if (oldGameRequestMessage != null && cache.deleteMessage(DeviceUtils.gameRequestId) && cache.addMessage(gameRequestMessage)) {
            dispatchMessageReceived(gameRequestMessage);
        } else if (oldGameRequestMessage == null && cache.addMessage(gameRequestMessage)) {
            dispatchMessageAdded(gameRequestMessage);
        }
    }

    /**
     * Removes the game request message.
     */
    private void removeGameRequest() {
        final ChatCache cache = ChatCache.getInstance();
        final ChatMessage gameRequestMessage = cache.getMessage(DeviceUtils.gameRequestId);
        if (gameRequestMessage == null) return;

        if (cache.deleteMessage(DeviceUtils.gameRequestId)) {
            dispatchMessageRemoved(gameRequestMessage);
        }
    }

    /**
     * Adds, replaces or removes the temporary feedback message, depending on the feedback state.
     *
     * @param event The event
     */
    private void sendFeedbackMessage(@NonNull SessionJoinedEvent event) {
        final ChatCache cache = ChatCache.getInstance();
        final ChatMessage oldFeedbackMessage = cache.getMessage(DeviceUtils.feedbackMessageId);

        // The temporary feedback message exists only while feedback is in the default state, and
        // any other state removes it.
        if (event.getState().isFeedbackDefault()) {
            final ChatMessage feedbackMessage = ChatMessage.createFeedbackMessage();
            if (feedbackMessage != null) {
                feedbackMessage.mergeWith(oldFeedbackMessage);
                if (oldFeedbackMessage != null && cache.deleteMessage(DeviceUtils.feedbackMessageId) && cache.addMessage(feedbackMessage)) {
                    dispatchMessageReceived(feedbackMessage);
                } else if (oldFeedbackMessage == null && cache.addMessage(feedbackMessage)) {
                    dispatchMessageAdded(feedbackMessage);
                }
            }
        } else {
            if (oldFeedbackMessage != null && cache.deleteMessage(DeviceUtils.feedbackMessageId)) {
                dispatchMessageRemoved(oldFeedbackMessage);
            }
        }
    }

    /**
     * Shows or removes the temporary compose message.
     *
     * @param event Compose event
     */
    private void handleCompose(@NonNull ComposeEvent event) {
        final ComposeEvent.ComposeType composeType = event.getType();
        final boolean expired = event.isExpired();

        switch (composeType) {
            case START:
                // A start event that has not expired shows the indicator and restarts its timeout.
                // An expired start event falls through and removes it, as a stop does.
                if (!expired) {
                    if (!store.hasMessage(DeviceUtils.composeMessageId)) {
                        final ChatMessage composeMessage = ChatMessage.createComposeMessage();
                        // The compose message is added only once, while the timeout is restarted
                        // on every start event.
                        if (store.addMessage(composeMessage)) {
                            dispatchMessageAdded(composeMessage);
                        }
                    }
                    scheduleTimeout(event.getRemainingTime());
                    return;
                }
                break;
            case STOP:
                break;
            default:
                // Other compose types are ignored.
                return;
        }
        final ChatMessage oldComposeMessage = store.getMessage(DeviceUtils.composeMessageId);
        // The timeout is cancelled only when a message was actually removed. When the timer task
        // itself runs this path, it cancels its own finished task.
        if (oldComposeMessage != null && store.deleteMessage(DeviceUtils.composeMessageId)) {
            dispatchMessageRemoved(oldComposeMessage);
            cancelTimeout();
        }
    }

    /**
     * Helper method that cancels the compose timeout.
     */
    private void cancelTimeout() {
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    /**
     * Helper method that spawns a timer task that handles a stop compose event after the given delay
     * if another event does not cancel it.
     *
     * @param delay Delay in milliseconds
     */
    private void scheduleTimeout(long delay) {
        cancelTimeout();
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                handleCompose(ComposeEvent.stop());
            }
        };
        // The delay comes from the event, in milliseconds.
        timeoutTimer.schedule(timeoutTask, delay);
    }

    /**
     * Periodically acknowledges pending messages that are older than {@link #STALE_MESSAGE_MS},
     * until no pending message is left.
     */
    private void startStaleMessageCheck() {
        // At most one stale check runs at a time, so later sends reuse it.
        if (staleTask != null) return;
        staleTask = new TimerTask() {
            @Override
            public void run() {
                final Date maxDate = new Date();
                boolean staleMessageDetected = false;
                // A copy is iterated, because acknowledging changes the pending set in the cache.
                final List<ChatMessage> pendingMessages = new ArrayList<>(store.getPendingMessages());
                for (ChatMessage pendingMessage : pendingMessages) {
                    final long delta = maxDate.getTime() - pendingMessage.getTimestamp().getTime();
                    // A message older than STALE_MESSAGE_MS is acknowledged locally. For example,
                    // one stamped 31 seconds ago is acknowledged, and one stamped 20 seconds ago
                    // keeps the check running.
                    if (delta > STALE_MESSAGE_MS) {
                        final ChatMessage updatedMessage = store.acknowledgeMessage(pendingMessage, false);
                        dispatchMessageAcknowledged(updatedMessage);
                    } else {
                        staleMessageDetected = true;
                    }
                }

                // We don't have any other messages to send/update
                if (!staleMessageDetected) stopStaleMessageCheck();
            }
        };
        // The first check runs after five seconds and then every five seconds.
        staleTimer.schedule(staleTask, PERIODIC_CHECK_MS, PERIODIC_CHECK_MS);
    }

    /**
     * Stops all checks on stale messages.
     */
    private void stopStaleMessageCheck() {
        if (staleTask == null) return;
        staleTask.cancel();
        staleTask = null;
    }

    /**
     * Registers this bus as a listener of the connection.
     */
    private void registerWithConnection() {
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.addListener(ChatEventBus.this);
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
                // A failed connect reports an initialization error that carries a way to retry
                // registration.
                onError(new InitializationException(() -> registerWithConnection()));
            }
        });
    }

    /**
     * Listeners are held weakly, so entries whose listener was collected are dropped before each
     * dispatch.
     */
    private void removeDeadListeners() {
        Iterator<WeakValueReference<ChatEventListener>> i = listeners.iterator(); 
        while (i.hasNext()){
            WeakValueReference<ChatEventListener> reference = i.next();
            if (reference.get() == null){
                i.remove();
            }
        }
    }

    /**
     * Propagates a connect event to the listeners.
     */
    private void dispatchConnected() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                // Dead references are removed just before this loop while the lock is held, so
                // every remaining entry is reachable during the dispatch.
                l.get().onConnected();
            }
        }
    }

    /**
     * Propagates a disconnect event to the listeners.
     */
    private void dispatchDisconnected() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onDisconnected();
            }
        }
    }

    /**
     * Propagates an error event to the listeners.
     *
     * @param error Error event
     */
    private void dispatchError(final Throwable error) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onError(error);
            }
        }
    }

    /**
     * Propagates a 'settings' event to the listeners.
     *
     * @param message Settings event
     */
    private void dispatchSettings(final SettingsEvent message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onSettingsUpdated(message);
            }
        }
    }

    /**
     * Propagates a 'joined' event to the listeners.
     *
     * @param message Session event
     */
    private void dispatchSessionJoined(final SessionJoinedEvent message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onSessionJoined(message);
            }
        }
    }

    /**
     * Propagates a session reset to the listeners.
     */
    private void dispatchSessionReset() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onSessionReset();
            }
        }
    }

    /**
     * Propagates a message the visitor sent to the listeners.
     *
     * @param message Sent message
     */
    private void dispatchMessageSent(final ChatMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onMessageSent(message);
            }
        }
    }

    /**
     * Propagates a message 'updated' event to the listeners.
     *
     * @param message Message that is being updated
     */
    private void dispatchMessageUpdated(final ChatMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onMessageUpdated(message);
            }
        }
    }

    /**
     * Propagates an acknowledged message to the listeners.
     *
     * @param message Provided message
     */
    private void dispatchMessageAcknowledged(final ChatMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onMessageAcknowledged(message);
            }
        }
    }

    /**
     * Propagates read message IDs to the listeners.
     *
     * @param messageIds Read message's IDs
     */
    private void dispatchMessagesRead(final List<Long> messageIds) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onMessagesRead(messageIds);
            }
        }
    }

    /**
     * Propagates a message 'added' event to the listeners.
     *
     * @param message Message that is being added
     */
    private void dispatchMessageAdded(final ChatMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onMessageAdded(message);
            }
        }
    }

    /**
     * Propagates a received or replaced message to the listeners.
     *
     * @param message Received message
     */
    private void dispatchMessageReceived(@NonNull final ChatMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onMessageReceived(message);
            }
        }
    }

    /**
     * Propagates a message 'removed' event to the listeners.
     *
     * @param message Message that is being removed
     */
    private void dispatchMessageRemoved(final ChatMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onMessageRemoved(message);
            }
        }
    }

    /**
     * Propagates a request to scroll to the bottom to the listeners.
     */
    private void dispatchScrollToBottomRequested() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onScrollToBottomRequested();
            }
        }
    }

    /**
     * Propagates an upload URL event to the listeners.
     *
     * @param event Upload URL event
     */
    private void dispatchUploadUrl(final UploadUrlEvent event) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onUploadUrl(event);
            }
        }
    }

    /**
     * Propagates a toggle of the media panel to the listeners.
     *
     * @param open True when the visitor toggles it, false when the panel hides
     */
    private void dispatchMediaToggled(final boolean open) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onMediaToggled(open);
            }
        }
    }

    /**
     * Propagates an action to the listeners.
     *
     * @param message Provided action
     */
    private void dispatchAction(@NonNull final ChatAction message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onAction(message);
            }
        }
    }

    /**
     * Propagates an animations event to the listeners.
     *
     * @param message Provided event
     */
    private void dispatchAnimationsListed(final AnimationsListedEvent message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onAnimationsListed(message);
            }
        }
    }

    /**
     * Propagates an animation message to the listeners.
     *
     * @param message Provided message
     */
    private void dispatchAnimationMessage(final AnimationMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onAnimation(message);
            }
        }
    }

    /**
     * Propagates an animation that could not be sent to the listeners.
     */
    private void dispatchAnimationFailed() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onAnimationFailed();
            }
        }
    }

    /**
     * Propagates a toggle of the feedback panel to the listeners.
     *
     * @param open True when the visitor toggles it, false when the panel hides
     */
    private void dispatchFeedbackToggled(final boolean open) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onFeedbackToggled(open);
            }
        }
    }

    /**
     * Propagates a notification permission request to the listeners.
     */
    private void dispatchNotificationPermissionRequested() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onNotificationPermissionRequested();
            }
        }
    }

    /**
     * Propagates an article search result to the listeners.
     *
     * @param result Result to dispatch
     */
    private void dispatchArticleSearchResult(@NonNull final ArticleSearchEvent.ArticleSearchResult result) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onArticleSearchResult(result);
            }
        }
    }

    /**
     * Propagates an article suggestion event to the listeners.
     *
     * @param message Provided event
     */
    private void dispatchArticleSuggest(final ArticleSuggestEvent message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onArticleSuggest(message);
            }
        }
    }

    /**
     * Propagates an article search event to the listeners.
     *
     * @param message Provided event
     */
    private void dispatchArticleSearch(final ArticleSearchEvent message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onArticleSearch(message);
            }
        }
    }

    /**
     * Propagates a request to show the contact channels to the listeners.
     *
     * @param options The channels
     */
    private void dispatchChannelsRequested(@NonNull List<ContactChannels.Channel> options) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onChannelsRequested(options);
            }
        }
    }

    /**
     * Propagates a request to close the contact channels to the listeners.
     */
    private void dispatchChannelsClosed() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onChannelsClosed();
            }
        }
    }

    /**
     * Propagates a request to open the waiting game to the listeners.
     */
    private void dispatchGameRequested() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onGameRequested();
            }
        }
    }

    /**
     * Propagates a request to show the chat to the listeners.
     */
    private void dispatchChatRequested() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onChatRequested();
            }
        }
    }

    /**
     * Dispatches a request to open a web page to listeners.
     *
     * @param title Page title
     * @param url   Page URL
     */
    private void dispatchPageRequested(@NonNull final String title, @NonNull final String url) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onPageRequested(title, url);
            }
        }
    }

    /**
     * Dispatches a request to close the web page to listeners.
     */
    private void dispatchPageClosed() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onPageClosed();
            }
        }
    }

    /**
     * Dispatches a request to open a file in the gallery to listeners.
     *
     * @param message File message
     */
    private void dispatchGalleryRequested(@NonNull final FileMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onGalleryRequested(message);
            }
        }
    }

    /**
     * Propagates a request to close the gallery to listeners.
     */
    private void dispatchGalleryClosed() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onGalleryClosed();
            }
        }
    }

    /**
     * Propagates a contact request to listeners.
     *
     * @param identifier One of {@link ChatSettings.VisitorIdentifier} types
     */
    private void dispatchContactRequested(@NonNull final ChatSettings.VisitorIdentifier identifier) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onContactRequested(identifier);
            }
        }
    }

    /**
     * Propagates a request to focus the compose field to listeners.
     */
    private void dispatchInputFocusRequested() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onInputFocusRequested();
            }
        }
    }

    /**
     * Propagates a request to scroll to a message to listeners.
     *
     * @param message The message
     */
    private void dispatchScrollToMessageRequested(@NonNull final ChatMessage message) {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onScrollToMessageRequested(message);
            }
        }
    }

    /**
     * Dispatches a request to show the helpdesk to listeners.
     */
    private void dispatchHelpdeskRequested() {
        synchronized (listeners) {
            this.removeDeadListeners();
            for (WeakReference<ChatEventListener> l : listeners) {
                l.get().onHelpdeskRequested();
            }
        }
    }

    /**
     * Forwards a sent message to the external API, if it can be converted.
     *
     * @param message Sent message
     */
    private void notifyMessageSent(@NonNull ChatMessage message) {
        final Message externalMessage = message.toExternalMessage();
        if (externalMessage != null) {
            Crisp.onMessageSent(externalMessage);
        }
    }

    /**
     * Forwards a received message to the external API, if it can be converted.
     *
     * @param message Received message
     */
    private void notifyMessageReceived(@NonNull ChatMessage message) {
        final Message externalMessage = message.toExternalMessage();
        if (externalMessage != null) {
            Crisp.onMessageReceived(externalMessage);
        }
    }

    /**
     * Adds a new key of type {@link Boolean} onto the session data, and sends the data
     * off to the socket in bulk.
     *
     * @param key Unique key
     * @param value Session value
     * @return Success status.
     */
    public boolean addSessionFlag(@NonNull String key, boolean value) {
        final JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return addSessionData(data);
    }

    /**
     * Adds a new key of type {@link Integer} onto the session data, and sends the data
     * off to the socket in bulk.
     *
     * @param key Unique key
     * @param value Session value
     * @return Success status.
     */
    public boolean addSessionNumber(@NonNull String key, int value) {
        final JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return addSessionData(data);
    }

    /**
     * Adds a new key of type {@link String} onto the session data, and sends the data
     * off to the socket in bulk.
     *
     * @param key Unique key
     * @param value Session value
     * @return Success status.
     */
    public boolean addSessionString(@NonNull String key, String value) {
        final JsonObject data = new JsonObject();
        data.addProperty(key, value);
        return addSessionData(data);
    }

    /**
     * Adds new data to the pending session data and reschedules its sending.
     *
     * @param data Key-value map to add.
     * @return Always <code>true</code>.
     */
    public boolean addSessionData(@NonNull JsonObject data) {
        // Cancelling before rescheduling makes every call restart the six-second window. Calls
        // spaced less than SEND_DELAY_MS apart are merged into one request, sent six seconds after
        // the last call.
        cancelSessionDataSend();

        Crisp.log(
            Logger.Level.INFO,
            Crisp.TAG,
            "Adding session data"
                + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? " " + data : "")
                + "..."
        );

        synchronized (pendingSessionData) {
            JsonObjectUtils.copyEntries(data, pendingSessionData);
        }
        scheduleSessionDataSend();
        return true;
    }

    /**
     * Sets the session's segments and synchronizes them with the server.
     * The current segments are overwritten when {@code overwrite} is {@code true}.
     *
     * @param segments list of string segments to define
     * @param overwrite whether to overwrite the persisted segments
     * @return Always <code>true</code>.
     */
    public boolean setSessionSegments(@NonNull List<String> segments, boolean overwrite) {
        // This restarts the batching window, as addSessionData does for session data.
        cancelSegmentsSend();
        final String overwriteLog = overwrite ? "Setting" : "Adding";
        Crisp.log(Logger.Level.INFO, Crisp.TAG, overwriteLog + " session segments"
                + (Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG) ? ": " + segments : "")
                + "...");
        // The flag is OR-ed so that one overwrite request inside the batching window is kept, even
        // when later calls only add segments; it is reset only once the batch is sent.
        synchronized (pendingSegments) {
            replaceSegments |= overwrite;
            // An overwrite drops segments queued earlier in the window, because the server list
            // will be replaced anyway. For example, add [a], then set [b] with overwrite, then add
            // [c]: the batch sends [b, c] with overwrite true.
            if (overwrite) pendingSegments.clear();
            pendingSegments.addAll(segments);
        }
        scheduleSegmentsSend();
        return true;
    }

    /**
     * Sends a collection of {@link SessionEvent} to the socket.
     *
     * @param events A list of events to send
     */
    public void sendSessionEvents(@NonNull final List<SessionEvent> events) {
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new EventsAction(events));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Tries to persist a new URL to the current session's data.
     *
     * @param url to register
     * @return operation successful or not
     */
    public boolean setUserAvatar(@NonNull final URL url) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return false;
        event.setAvatar(url);

        if (!cache.saveSession(event)) return false;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new AvatarSubmitAction(url));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        return true;
    }

    /**
     * Tries to persist a new {@link Company} to the current session's data.
     *
     * @param company to register
     * @return operation successful or not
     */
    public boolean setCompany(@NonNull final Company company) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return false;
        event.setCompany(company);

        if (!cache.saveSession(event)) return false;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new CompanySubmitAction(company));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        return true;
    }

    /**
     * Tries to persist a new contact email.
     *
     * @param email Contact e-mail
     * @param nickname Optional nickname
     * @return operation successful or not
     */
    public boolean submitEmail(@NonNull String email, @Nullable String nickname) {
        return submitContact(ChatSettings.VisitorIdentifier.EMAIL, email, nickname);
    }

    /**
     * Tries to persist a new contact phone.
     *
     * @param phone Contact Phone
     * @return operation successful or not
     */
    public boolean submitPhone(@NonNull String phone) {
        return submitContact(ChatSettings.VisitorIdentifier.PHONE, phone, null);
    }

    /**
     * Tries to persist a new contact nickname to the current session's data.
     *
     * @param nickname Contact nickname
     * @return operation successful or not
     */
    public boolean setUserNickname(@NonNull final String nickname) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return false;
        event.setNickname(nickname);

        if (!cache.saveSession(event)) return false;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new NicknameAction(nickname));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        return true;
    }

    /**
     * Stores message contents as messages from the latest operator.
     *
     * @param contents Contents' list
     */
    public void sendContentMessages(@NonNull final List<Content> contents) {
        final SessionJoinedEvent event = ChatCache.getInstance().getSession();
        final Operator latestOperator = event != null ? event.getLatestOperator() : null;
        final ChatUser operator = latestOperator != null ? ChatUser.fromOperator(latestOperator) : null;
        final ArrayList<Long> ids = new ArrayList<>(contents.size());

        for (Content content : contents) {
            final ChatMessage message = ChatMessage.fromContent(content, operator);
            if (message != null && tryAddMessage(message)) {
                ids.add(message.getId());
            }
        }

        if (ids.isEmpty()) return;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new MessagesReadAction(ids));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Tells the listeners to ask for the notification permission.
     */
    public void requestNotificationPermission() {
        dispatchNotificationPermissionRequested();
    }

    /**
     * Tells the listeners that a contact of type {@link ChatSettings.VisitorIdentifier} is requested.
     *
     * @param identifier One of {@link ChatSettings.VisitorIdentifier} types
     */
    public void requestContact(@NonNull ChatSettings.VisitorIdentifier identifier) {
        dispatchContactRequested(identifier);
    }

    /**
     * Dispatches an article search result to the listeners.
     *
     * @param result Obtained result
     */
    public void notifyArticleSearchResult(@NonNull ArticleSearchEvent.ArticleSearchResult result) {
        dispatchArticleSearchResult(result);
    }

    /**
     * Sends the user's new name to the socket.
     *
     * @param name given by the user
     */
    public void sendUserNameUpdate(@NonNull String name) {
        final NameUpdateAction action = new NameUpdateAction(name);
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(action);
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Sends a session token to the socket.
     *
     * @param token The token
     */
    public void sendSessionToken(@NonNull String token) {
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new SessionTokenAction(token));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Runs a bot scenario on the session.
     *
     * @param scenarioId The scenario ID
     */
    public void runBotScenario(@NonNull String scenarioId) {
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new BotScenarioAction(scenarioId));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Sends the FCM token to Crisp, if notifications can be posted and are enabled.
     *
     * @param context The app context
     * @param fcmToken The token
     */
    public void sendFcmToken(@NonNull Context context, @NonNull String fcmToken) {
        if (CrispNotificationClient.canPostNotifications(context)
                && ChatCache.getInstance().isNotificationEnabled()) {
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                    socket.send(new FcmAction(fcmToken));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
        } else {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Abort FCM token sending, notifications are disabled or permission is denied");
        }
    }

    /**
     * Sends the typing state of the visitor.
     *
     * @param text The draft text, or null to keep it private
     * @param isTyping <i>true</i>: START, <i>false</i>: STOP
     */
    public void sendTypingState(@Nullable final String text, final boolean isTyping) {
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new TypingEvent(
                        text,
                        isTyping ? TypingEvent.State.START : TypingEvent.State.STOP
                ));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Sets the session's textarea value.
     *
     * @param textarea Textarea value
     */
    public void setSessionTextarea(@Nullable final String textarea) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;
        event.getState().setTextarea(textarea);

        if (!cache.saveSession(event)) return;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(event.getState()));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Sets the session's scroll value, if it changed.
     *
     * @param scroll New scroll value
     */
    public void setSessionScroll(int scroll) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;
        final SessionState accountState = event.getState();
        if (scroll == accountState.getScroll()) return;
        accountState.setScroll(scroll);

        if (!cache.saveSession(event)) return;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(accountState));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Stores a message and sends it to the socket.
     *
     * @param message Outgoing message
     * @return Successful or not?
     */
    public boolean sendMessage(@NonNull final ChatMessage message) {
        final ChatCache cache = ChatCache.getInstance();
        // When the cache has no unread messages, this send is treated as the visitor starting the
        // conversation.
        final boolean replying = !cache.hasUnreadMessages();
        // Those locally stored messages are captured before the new message is added, so the new
        // one is not sent twice.
        final List<ChatMessage> pendingMessages = replying ? cache.getLocalMessages() : Collections.emptyList();
        final SessionJoinedEvent event = cache.getSession();
        // A message is sent only within a joined session and only when the cache accepts it, so
        // duplicates are refused.
        if (event == null || !cache.addMessage(message)) {
            return false;
        }

        // The stored copy is sent, rather than the argument, in case the cache changed it.
        final ChatMessage storedMessage = cache.getMessage(message.getId());
        startStaleMessageCheck();
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                // Send the locally stored messages first
                if (!pendingMessages.isEmpty()) {
                    for (ChatMessage pendingMessage : pendingMessages) {
                        socket.send(PendingMessageAction.of(pendingMessage));
                    }
                }

                socket.send(MessageEvent.of(storedMessage, event.getSessionId()));
                dispatchMessageSent(storedMessage);

                if (replying) {
                    // The account is updated, dispatched and sent, and the contact request added,
                    // only when the update changed something and the save succeeded.
                    if (event.identifyIfNeeded() && cache.saveSession(event)) {
                        dispatchSessionJoined(event);
                        socket.send(EventType.of(event.getState()));

                        final ChatMessage contactRequest = ChatMessage.createContactRequest();
                        if (contactRequest != null && cache.addMessage(contactRequest)) {
                            dispatchMessageAdded(contactRequest);
                        }
                    }
                    sendNotificationMessage();
                    final SettingsEvent websiteSettings = cache.getSettings();
                    final boolean gameEnabled = websiteSettings != null && websiteSettings.isWaitGameEnabled();
                    final boolean gameAlreadyStarted = cache.hasOperatorMessages();
                    // The game timer starts only when the game is enabled and no new messages
                    // are present.
                    if (!gameEnabled || gameAlreadyStarted) {
                        return;
                    }
                    scheduleGameTimer();
                }
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        return true;
    }

    /**
     * Marks an existing message as pending again and sends it to the socket.
     *
     * @param message Outgoing message
     * @return Successful or not?
     */
    public boolean resendMessage(@NonNull final ChatMessage message) {
        final ChatCache cache = ChatCache.getInstance();
        // The message is marked pending with a fresh timestamp, so the stale check waits a full
        // interval for it.
        message.setPending(true);
        message.setTimestamp(new Date());

        final SessionJoinedEvent event = cache.getSession();
        if (event == null || !cache.updateMessage(message, false)) return false;

        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                startStaleMessageCheck();
                socket.send(MessageEvent.of(message, event.getSessionId()));
                dispatchMessageSent(message);
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        return true;
    }

    /**
     * Edits the message with the given ID, if its content has the same type, and sends the edit.
     *
     * @param id       Target message ID
     * @param content  New MessageContent for the target message
     * @return The operation status
     */
    public boolean editMessage(final long id, @NonNull MessageContent content) {
        return editMessage(id, content, true);
    }

    /**
     * Edits the message with the given ID, if its content has the same type.
     *
     * @param id        Target message ID
     * @param content   New MessageContent for the target message
     * @param shouldNotify Send the edit to the socket?
     * @return The operation status
     */
    public boolean editMessage(final long id, @NonNull MessageContent content, boolean shouldNotify) {
        final ChatCache cache = ChatCache.getInstance();
        final ChatMessage message = cache.getMessage(id);

        // An edit is refused when the message is unknown or the content class differs.
        if (message == null || !message.getContent().getClass().equals(content.getClass())) return false;
        message.setContent(content);

        // Only edits that are sent become pending again with a new timestamp. A silent edit keeps
        // its state.
        if (shouldNotify) {
            message.setPending(true);
            message.setTimestamp(new Date());
        }

        if (!cache.saveMessage(message, false, shouldNotify)) return false;

        if (shouldNotify) {
            startStaleMessageCheck();
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                    socket.send(new EditMessageAction(id, content));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
        }

        return true;
    }

    /**
     * Marks messages as read locally and sends the read IDs to the socket.
     *
     * @param ids message IDs
     * @return operation successful or not
     */
    public boolean markMessagesRead(@NonNull final List<Long> ids) {
        // An empty list succeeds without touching the cache or the socket.
        if (ids.isEmpty()) return true;

        final ChatCache cache = ChatCache.getInstance();
        if (!cache.markMessagesRead(ids)) return false;

        final List<ChatMessage> messages = cache.getMessagesById(ids);
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new MessagesReadAction(ids));
                socket.send(EventType.of(messages));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        return true;
    }

    /**
     * Sets a flag on the session's state, and sends the state if it changed.
     *
     * @param value Flag value
     */
    public void setNewMessages(boolean value) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;

        final SessionState sessionAccount = event.getState();
        // The state is saved and sent only when the flag actually changed.
        if (!sessionAccount.updateNewMessages(value) || !cache.saveSession(event)) return;

        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(sessionAccount));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });

        dispatchSessionJoined(event);
    }

    /**
     * Saves an upload request to the cache and sends it to the socket.
     *
     * @param event Upload request
     * @return Success status.
     */
    public boolean requestUploadUrl(@NonNull final BucketUrlUploadGenerateEvent event) {
        if (!ChatCache.getInstance().setUpload(event)) return false;
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(event);
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
        return true;
    }

    /**
     * Sends an animation message.
     *
     * @param message Message to send
     * @return Successful or not?
     */
    public boolean sendAnimation(@NonNull final AnimationMessage message) {
        final ChatMessage animationMessage = ChatMessage.fromAnimation(message);

        // An animation that cannot be converted is reported to listeners through the loaded event,
        // and nothing is sent.
        if (animationMessage == null) {
            dispatchAnimationFailed();
            return false;
        }

        dispatchAnimationMessage(message);
        return sendMessage(animationMessage);
    }

    /**
     * Searches the helpdesk articles; the results come back as an {@link ArticleSearchEvent}.
     *
     * @param query The searched text, empty for the popular articles
     */
    public void searchHelpdesk(@NonNull String query) {
        send(new HelpdeskSearchAction(query, getHelpdeskLocale(), HELPDESK_LIMIT));
    }

    /**
     * Asks for article titles matching a partial query; they come back as an
     * {@link ArticleSuggestEvent}.
     *
     * @param part The text typed so far
     */
    public void suggestHelpdesk(@NonNull String part) {
        send(new HelpdeskSuggestAction(part, getHelpdeskLocale(), HELPDESK_LIMIT));
    }

    /**
     * Lists the animations matching a query; they come back as an {@link AnimationsListedEvent}.
     *
     * @param query The searched text, empty for the trending animations
     */
    public void listAnimations(@NonNull String query) {
        send(new AnimationListAction(query));
    }

    /**
     * The locale of the helpdesk: the website's locale if it forces one, else the device's.
     */
    @NonNull
    private String getHelpdeskLocale() {
        final SettingsEvent settings = store.getSettings();
        final String locale = settings != null && settings.settings != null ? settings.settings.locale : null;
        return locale != null && !locale.isEmpty() ? locale : Locale.getDefault().getLanguage();
    }

    private void send(@NonNull final BaseEvent action) {
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(action);
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Tells the listeners to open a web page in the chat.
     *
     * @param title Page title
     * @param url   Page URL
     */
    public void openPage(@NonNull final String title, @NonNull final String url) {
        dispatchPageRequested(title, url);
    }

    /**
     * Tells the listeners to open the game, then marks it as played.
     */
    public void playGame() {
        openGame();
        setGameState(SessionState.Intent.Game.ALREADY_PLAYED_OR_DECLINED);
    }

    /**
     * Declines the game.
     */
    public void declineGame() {
        setGameState(SessionState.Intent.Game.ALREADY_PLAYED_OR_DECLINED);
    }

    /**
     * Sets the feedback state to rate, then hides the loader.
     */
    public void rateSession() {
        if (!setFeedbackState(SessionState.Intent.Feedback.RATE)) return;
        notifyFeedbackToggled(false);
    }

    /**
     * Sets the feedback state to ignore.
     */
    public void ignoreFeedback() {
        setFeedbackState(SessionState.Intent.Feedback.IGNORE);
    }

    /**
     * Sends a rating.
     *
     * @param rate Rating value
     * @param reason Rating comment
     */
    public void sendRatingWithComment(final int rate, @NonNull String reason) {
        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(new RatingAction(rate, reason));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Sends a compose preview, and the composition itself when longer than one character.
     *
     * @param text Composed text.
     */
    public void sendComposingText(final @NonNull String text) {
        final PreviewEvent action = new PreviewEvent(text);

        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(action);
                if (text.length() > 1) {
                    socket.send(new CompositionEvent(text));
                }
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Sets the session's identity state and sends it, without saving the session.
     *
     * @param identity Identity state
     */
    public void setIdentity(final @NonNull SessionState.Intent.Identity identity) {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;

        final SessionState sessionAccount = event.getState();
        // The session is not saved here, so the identity lives only in memory and is sent to the
        // socket.
        sessionAccount.setIdentity(identity);

        ChatSocket.connect(new ChatSocket.ConnectCallback() {
            @Override
            public void onConnected(@NonNull ChatSocket socket) {
                socket.send(EventType.of(sessionAccount));
            }

            @Override
            public void onFailure(@NonNull Throwable error) {
            }
        });
    }

    /**
     * Adds the contact request message if it is not present yet.
     * Otherwise, tells the listeners which contact is requested, based on the website settings
     * (email first, then phone).
     */
    public void requestContactInfo() {
        final ChatCache cache = ChatCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();

        if (event == null) return;

        // When the request message already exists, listeners are told which contact to ask for,
        // with email taking priority over phone.
        if (cache.hasMessage(DeviceUtils.contactRequestId)) {
            final SettingsEvent settings = cache.getSettings();
            if (settings == null) return;
            final AbstractCollection<?> identifiers = settings.settings.getIdentifiers();
            if (identifiers.contains(ChatSettings.VisitorIdentifier.EMAIL)) {
                dispatchContactRequested(ChatSettings.VisitorIdentifier.EMAIL);
            } else if (identifiers.contains(ChatSettings.VisitorIdentifier.PHONE)) {
                dispatchContactRequested(ChatSettings.VisitorIdentifier.PHONE);
            }
            return;
        } 

        final ChatMessage contactRequest = ChatMessage.createContactPrompt(true);
        if (contactRequest == null) return;

        if (cache.addMessage(contactRequest)) {
            dispatchMessageAdded(contactRequest);
            ChatSocket.connect(new ChatSocket.ConnectCallback() {
                @Override
                public void onConnected(@NonNull ChatSocket socket) {
                        socket.send(EventType.of(event.getState()));
                }

                @Override
                public void onFailure(@NonNull Throwable error) {
                }
            });
        }
    }

    /**
     * Tells the listeners to show the helpdesk.
     */
    public void showHelpdesk() {
        dispatchHelpdeskRequested();
    }

    /**
     * Marks the notification permission as replied, then updates the notification message.
     */
    public void markNotificationPermissionReplied() {
        sendNotificationMessage(true);
    }

    /**
     * Updates the notification message.
     */
    public void sendNotificationMessage() {
        sendNotificationMessage(false);
    }

    /**
     * Adds, replaces or removes the notification message.
     *
     * @param hasReplied Mark the notification permission as replied first?
     */
    public void sendNotificationMessage(boolean hasReplied) {
        final ChatCache cache = ChatCache.getInstance();
        if (hasReplied) {
            // The permission is marked as replied before the unread check, so it is recorded even
            // when no message is shown.
            cache.setNotificationStatus(CrispNotificationClient.PermissionStatus.REPLIED);
        }
        if (!cache.hasUnreadMessages()) return;
        final ChatMessage notificationMessage = ChatMessage.createNotificationMessage();
        if (notificationMessage != null) {
            final ChatMessage oldNotificationMessage = cache.getMessage(DeviceUtils.notificationMessageId);
            notificationMessage.mergeWith(oldNotificationMessage);
            if (oldNotificationMessage != null && cache.deleteMessage(DeviceUtils.notificationMessageId) && cache.addMessage(notificationMessage)) {
                dispatchMessageReceived(notificationMessage);
            } else if (oldNotificationMessage == null && cache.addMessage(notificationMessage)) {
                dispatchMessageAdded(notificationMessage);
            }
            // After the notification message is placed, the permission status becomes asked.
            cache.setNotificationStatus(CrispNotificationClient.PermissionStatus.ASKED);
        } else {
            final ChatMessage oldNotificationMessage = cache.getMessage(DeviceUtils.notificationMessageId);
            if (oldNotificationMessage != null && cache.deleteMessage(DeviceUtils.notificationMessageId)) {
                dispatchMessageRemoved(oldNotificationMessage);
            }
        }
    }

    /**
     * Tells the listeners that a message has changed.
     *
     * @param message Changed message.
     */
    public void notifyMessageChanged(@NonNull ChatMessage message) {
        dispatchMessageReceived(message);
    }

    /**
     * Tells the listeners to scroll to the bottom of the messages.
     */
    public void scrollToBottom() {
        dispatchScrollToBottomRequested();
    }

    /**
     * Tells the listeners that the media panel is toggled.
     *
     * @param open True when the visitor toggles it, false when the panel hides.
     */
    public void notifyMediaToggled(boolean open) {
        dispatchMediaToggled(open);
    }

    /**
     * Tells the listeners that an action has been received.
     *
     * @param action Action.
     */
    public void notifyAction(@NonNull ChatAction action) {
        dispatchAction(action);
    }

    /**
     * Tells the listeners that the feedback panel is toggled.
     *
     * @param open True when the visitor toggles it, false when the panel hides.
     */
    public void notifyFeedbackToggled(boolean open) {
        dispatchFeedbackToggled(open);
    }

    /**
     * Tells the listeners to show the contact channels.
     *
     * @param options List of channels
     */
    public void showChannels(@NonNull List<ContactChannels.Channel> options) {
        dispatchChannelsRequested(options);
    }

    /**
     * Tells the listeners to close the contact channels.
     */
    public void closeChannels() {
        dispatchChannelsClosed();
    }

    /**
     * Tells the listeners to open the waiting game.
     */
    public void openGame() {
        dispatchGameRequested();
    }

    /**
     * Tells the listeners to show the chat.
     */
    public void showChat() {
        dispatchChatRequested();
    }

    /**
     * Tells the listeners to close the web page.
     */
    public void closePage() {
        dispatchPageClosed();
    }

    /**
     * Tells the listeners to focus the compose field.
     */
    public void requestInputFocus() {
        dispatchInputFocusRequested();
    }

    /**
     * Tells the listeners to scroll to a message.
     *
     * @param message The message
     */
    public void scrollToMessage(@NonNull ChatMessage message) {
        dispatchScrollToMessageRequested(message);
    }

    /**
     * Tells the listeners to close the gallery.
     */
    public void closeGallery() {
        dispatchGalleryClosed();
    }

    /**
     * Tells the listeners to open a file in the gallery.
     *
     * @param file File message
     */
    public void openGallery(@NonNull FileMessage file) {
        dispatchGalleryRequested(file);
    }

    // region ChatListener
    @Override
    public void onConnected() {
        dispatchConnected();
    }

    @Override
    public void onDisconnected() {
        // Stop scheduled events that requires a connection.
        cancelGameTimer();
        // Scheduled sends are cancelled here, but their pending data stays queued until a later
        // call schedules a send again.
        cancelSessionDataSend();
        cancelSegmentsSend();
        cancelTimeout();
        stopStaleMessageCheck();
        dispatchDisconnected();
    }

    @Override
    public void onError(@NonNull Throwable error) {
        // This error clears the session account and resends it instead of reaching the listeners.
        if (error instanceof EmailFormatServerException && EmailFormatServerException.INVALID_EMAIL_FORMAT.equals(error.getMessage())) {
            onEmailInvalid();
            return;
        }
        dispatchError(error);
    }

    @Override
    public void onAction(@NonNull InboundAction action) {
        handleEvent(action, false);
    }
    // endregion

    /**
     * Handles an inbound event.
     *
     * @param action             Action to handle
     * @param fromInternalSocket Is this event replayed internally (no acknowledgement is sent)?
     */
    public void handleEvent(@NonNull InboundAction action, boolean fromInternalSocket) {
        switch (action.getName()) {
            // Message actions
            case MessageReceivedEvent.EVENT:
                handleMessageReceived((MessageReceivedEvent) action, fromInternalSocket);
                break;
            case MessageUpdatedEvent.EVENT:
                handleMessageUpdated((MessageUpdatedEvent) action, fromInternalSocket);
                break;
            case MessageSentEvent.EVENT:
                handleMessageSent((MessageSentEvent) action, fromInternalSocket);
                break;
            case MessageRemovedEvent.EVENT:
                handleMessageRemoved((MessageRemovedEvent) action);
                break;

            // Status actions
            case MessageReadEvent.EVENT:
                handleMessageRead((MessageReadEvent) action);
                break;
            case ComposeEvent.EVENT:
                handleCompose((ComposeEvent) action);
                break;

            case UploadUrlEvent.EVENT:
                dispatchUploadUrl((UploadUrlEvent) action);
                break;

            // Session actions
            case SessionJoinedEvent.EVENT_NAME:
                onSessionJoined((SessionJoinedEvent) action);
                break;
            case FeedbackRequestEvent.EVENT:
                handleFeedbackRequest();
                break;
            case PurgeRequestEvent.EVENT:
                onPurgeRequested();
                break;
            case FeedbackRatedEvent.EVENT:
                handleFeedbackRated();
                break;

            case UsersAvailableEvent.EVENT:
                handleUsersAvailable((UsersAvailableEvent) action);
                break;

            case ArticleSuggestEvent.EVENT:
                dispatchArticleSuggest((ArticleSuggestEvent) action);
                break;
            case ArticleSearchEvent.EVENT:
                dispatchArticleSearch((ArticleSearchEvent) action);
                break;

            case SettingsEvent.TYPE:
                dispatchSettings((SettingsEvent) action);
                break;

            case AnimationsListedEvent.EVENT:
                dispatchAnimationsListed((AnimationsListedEvent) action);
                break;

            default:
                break;
        }
    }

    /**
     * Adds a new listener and registers with the connection when it is the first one.
     *
     * @param listener New listener to add. Identical listeners will be ignored.
     */
    public void addListener(@NonNull final ChatEventListener listener) {
        final WeakValueReference<ChatEventListener> weakReference = new WeakValueReference<>(listener);
        synchronized (listeners) {
            // WeakValueReference is compared by its referent, so the same listener added twice is
            // kept once.
            if (!listeners.contains(weakReference)) {
                listeners.add(weakReference);
                final int listenerCount = listeners.size();
                Crisp.log(
                    Logger.Level.DEBUG,
                    TAG,
                    "Adding listener. Number of listeners is " + listenerCount + '.'
                );
                // The bus registers with the socket only when the first listener arrives.
                if (listenerCount == 1) this.registerWithConnection();
            }
        }
    }

    /**
     * Removes a listener from this bus. If there are no other listeners, this bus stops its
     * scheduled work and is removed from the connection.
     *
     * @param listener Listener to remove
     */
    public void removeListener(@NonNull final ChatEventListener listener) {
        final WeakValueReference<ChatEventListener> weakReference = new WeakValueReference<>(listener);
        synchronized (listeners) {
            listeners.remove(weakReference);
            Crisp.log(
                Logger.Level.DEBUG,
                TAG,
                "Removing listener. Number of listeners is " + listeners.size() + '.'
            );
            // When the last listener leaves, timers stop and the bus detaches from the socket. A
            // later first listener registers it again.
            if (listeners.isEmpty()) {
                ChatSocket.connect(new ChatSocket.ConnectCallback() {
                    @Override
                    public void onConnected(@NonNull ChatSocket socket) {
                        onDisconnected();
                        socket.removeListener(ChatEventBus.this);
                    }

                    @Override
                    public void onFailure(@NonNull Throwable error) {
                    }
                });
            }
        }
    }

    /**
     * Listens to the events dispatched by the bus.
     */
    public interface ChatEventListener {
        /**
         * Called when the connection is established.
         */
        void onConnected();

        /**
         * Called when the connection ends.
         */
        void onDisconnected();

        /**
         * Called when an error occurs.
         *
         * @param error Error that has occurred
         */
        void onError(@NonNull Throwable error);

        /**
         * Called when the settings are received.
         *
         * @param message Settings event
         */
        void onSettingsUpdated(@NonNull final SettingsEvent message);

        /**
         * Called when the session has been joined or updated.
         *
         * @param message Session event
         */
        void onSessionJoined(@NonNull final SessionJoinedEvent message);

        /**
         * Called when the session is reset.
         */
        void onSessionReset();

        /**
         * Called when the visitor has sent a message.
         *
         * @param message Sent message
         */
        void onMessageSent(@NonNull ChatMessage message);

        /**
         * Called when a message has been updated.
         *
         * @param message Updated message
         */
        void onMessageUpdated(@NonNull ChatMessage message);

        /**
         * Called when a pending message has been acknowledged.
         *
         * @param message Acknowledged message
         */
        void onMessageAcknowledged(@NonNull ChatMessage message);

        /**
         * Called when messages have been marked as read.
         *
         * @param messageIds Read message IDs
         */
        void onMessagesRead(@NonNull List<Long> messageIds);

        /**
         * Called when a message has been stored.
         *
         * @param message Added message
         */
        void onMessageAdded(@NonNull ChatMessage message);

        /**
         * Called when a message has been received or replaced.
         *
         * @param message Received message
         */
        void onMessageReceived(@NonNull ChatMessage message);

        /**
         * Called when a message has been removed from cache.
         *
         * @param message Removed message
         */
        void onMessageRemoved(@NonNull ChatMessage message);

        /**
         * Called when the upload URL has been retrieved.
         *
         * @param upload event data
         */
        void onUploadUrl(@NonNull UploadUrlEvent upload);

        /**
         * Called when the messages should scroll to the bottom.
         */
        void onScrollToBottomRequested();

        /**
         * Called when the feedback panel is toggled.
         *
         * @param open True when the visitor toggles it, false when the panel hides
         */
        void onFeedbackToggled(boolean open);

        /**
         * Called when an action is received.
         *
         * @param action The action itself.
         */
        void onAction(@NonNull ChatAction action);

        /**
         * Called when animations are listed.
         *
         * @param animationsEvent Animations event
         */
        void onAnimationsListed(@NonNull AnimationsListedEvent animationsEvent);

        /**
         * Called when an animation message is sent.
         *
         * @param animationMessage The animation message
         */
        void onAnimation(final AnimationMessage animationMessage);

        /**
         * Called when an animation message could not be created.
         */
        void onAnimationFailed();

        /**
         * Called when the notification permission should be asked for.
         */
        void onNotificationPermissionRequested();

        /**
         * Called when the media panel is toggled.
         *
         * @param open True when the visitor toggles it, false when the panel hides
         */
        void onMediaToggled(boolean open);

        /**
         * Called when the helpdesk should be shown.
         */
        void onHelpdeskRequested();

        /**
         * Called when a contact is requested.
         *
         * @param identifier Contact type
         */
        void onContactRequested(@NonNull ChatSettings.VisitorIdentifier identifier);

        /**
         * Called when a file should be opened in the gallery.
         *
         * @param message File message
         */
        void onGalleryRequested(@NonNull final FileMessage message);

        /**
         * Called when an article search event is received.
         *
         * @param event dispatched
         */
        void onArticleSearch(@NonNull ArticleSearchEvent event);

        /**
         * Called when an article suggestion event is received.
         *
         * @param event dispatched
         */
        void onArticleSuggest(@NonNull ArticleSuggestEvent event);

        /**
         * Called when the contact channels should be shown.
         *
         * @param options The channels
         */
        void onChannelsRequested(@NonNull List<ContactChannels.Channel> options);

        /**
         * Called when a web page should be opened in the chat.
         *
         * @param title Page title
         * @param url   Page URL
         */
        void onPageRequested(@NonNull String title, @NonNull String url);

        /**
         * Called when the web page should be closed.
         */
        void onPageClosed();

        /**
         * Called when the gallery should be closed.
         */
        void onGalleryClosed();

        /**
         * Called when the waiting game should be opened.
         */
        void onGameRequested();

        /**
         * Called when the compose field should take the focus.
         */
        void onInputFocusRequested();

        /**
         * Called when the contact channels should be closed.
         */
        void onChannelsClosed();

        /**
         * Called when the messages should scroll to a message.
         *
         * @param message The message
         */
        void onScrollToMessageRequested(@NonNull ChatMessage message);

        /**
         * Called when the chat should be shown.
         */
        void onChatRequested();

        /**
         * Called when an article search is done
         *
         * @param result of the searched articles
         */
        void onArticleSearchResult(@NonNull ArticleSearchEvent.ArticleSearchResult result);
    }
}
