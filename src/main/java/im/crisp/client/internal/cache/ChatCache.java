/*
 * Keeps the chat client's state on disk in a DiskLruCache under the app cache directory. Each
 * value is one Java-serialized object under a key built from a prefix, an underscore and an
 * identifier, and fields mirror those values, read lazily or reread by reload. init must run
 * before getInstance, which returns null until then. Website values (settings, session, token,
 * notification flag) are keyed by the lowercased website, conversation values (message id list,
 * pending id list, notification status) by the session id, and each message by its own
 * fingerprint. configure swaps the website and reloads every field; the add, delete, save and set
 * methods commit to disk before changing the matching fields.
 */
package im.crisp.client.internal.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonParseException;
import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.bus.ChatEventBus;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.form.FileMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.util.CompatObjectInputStream;
import im.crisp.client.internal.util.DateUtils;
import im.crisp.client.internal.util.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Every public method that reads or changes the fields is synchronized on the instance, so the
 * unsynchronized private helpers run under that lock when reached through them.
 */
public final class ChatCache {

    /**
     * Appended to the canonical path of Context.getCacheDir() to form the directory passed to
     * DiskLruCache.open.
     */
    private static final String CACHE_PATH_SUFFIX   = "/im.crisp.client/cache/data";

    /**
     * Joins a prefix to its identifier; for example TOKEN_KEY with website key "abc" gives the
     * entry "token_abc".
     */
    private static final char KEY_SEPARATOR = '_';

    /**
     * WEBSITE_KEY and NOTIFICATION_TOKEN_KEY are used without a suffix, so one entry of each is
     * shared across websites; SETTINGS_KEY and SESSION_KEY are read bare only by readSettings and
     * readSession and are otherwise suffixed with the website key.
     */
    private static final String WEBSITE_KEY                 = "website";
    private static final String SETTINGS_KEY                = "settings";
    private static final String SESSION_KEY                 = "session";
    private static final String TOKEN_KEY                   = "token";
    private static final String NOTIFICATION_ENABLED_KEY    = "notification_enabled";
    private static final String NOTIFICATION_STATUS_KEY     = "notification_status";
    private static final String NOTIFICATION_TOKEN_KEY      = "notification_token";
    /**
     * MESSAGES_KEY and PENDING_MESSAGES_KEY take the session id and hold fingerprint lists, while
     * MESSAGE_KEY takes a fingerprint and holds one message, so a message entry is not tied to a
     * session.
     */
    private static final String MESSAGES_KEY                = "messages";
    private static final String PENDING_MESSAGES_KEY        = "messages_pending";
    private static final String MESSAGE_KEY                 = "message";
    private static final String UPLOAD_KEY                  = "upload";

    /**
     * Total size passed to DiskLruCache.open; the library evicts least recently used entries once
     * the stored values exceed it.
     */
    private static final int MAX_CACHE_SIZE                 = 10 * 1024 * 1024; // 10MB
    /**
     * Passed as the app version to DiskLruCache.open; the library drops the existing cache when
     * the version recorded in its journal differs.
     */
    private static final int CACHE_VERSION                  = 2;

    /**
     * Set by the first init call and never replaced afterwards.
     */
    @Nullable
    private static ChatCache instance;

    private DiskLruCache                diskCache;
    /**
     * Null until configure succeeds or getWebsite reads the stored value; websiteKey is its
     * Locale.ROOT lowercase form and is used in every website-scoped key.
     */
    private String                      website;
    private String                      websiteKey;
    /**
     * These fields mirror stored values; null means not yet read or absent, and each load method
     * rereads its entry when the field is null or when clear is true.
     */
    private SettingsEvent               settings;
    private SessionJoinedEvent          session;
    private String                      token;
    private Boolean                     notificationEnabled;
    private CrispNotificationClient.PermissionStatus notificationStatus;
    private String                      notificationToken;
    /**
     * messages and messageIds share indexes, so messages.get(i) is the message whose fingerprint
     * is messageIds.get(i); addMessage inserts at the sorted timestamp position, and every insert
     * and removal below touches both lists at the same index.
     */
    private ArrayList<ChatMessage>      messages;
    private ArrayList<Long>             messageIds;
    /**
     * The pending pair is aligned the same way, appended in the order outgoing or optimistic
     * messages are saved.
     */
    private ArrayList<ChatMessage>      pendingMessages;    // Optimistic messages
    private ArrayList<Long>             pendingMessageIds;  // Optimistic messages
    /**
     * Held only in memory, so after the constructor runs no upload is tracked; setUpload refuses a
     * second upload while this is set.
     */
    private String                      uploadId = null;

    /**
     * Only the first call constructs the cache; later calls return the existing instance and
     * ignore the context they are given.
     */
    public static ChatCache init(@NonNull Context context) {
        if (instance == null) {
            instance = new ChatCache(context);
        }
        return instance;
    }

    /**
     * Opening the DiskLruCache can fail with an IOException, which is logged and leaves diskCache
     * null.
     */
    private ChatCache(@NonNull Context context) {
        File cacheDir = context.getCacheDir();
        try {
            String cachePath = cacheDir.getCanonicalPath() + CACHE_PATH_SUFFIX;
            diskCache = DiskLruCache.open(new File(cachePath), CACHE_VERSION, 1, MAX_CACHE_SIZE);
            // Without a stored website, migrate settings and session stored under the unsuffixed keys.
            if (getWebsite() == null) {
                // readSettings reads the bare settings entry, which is present only when settings
                // were stored without a website suffix.
                SettingsEvent settings = readSettings();
                if (settings != null) {
                    restoreSession(settings);
                    // A successful configure inside restoreSession has already called reload, so
                    // the reload below is skipped on this path.
                    return;
                }
            }
            // With a website stored, reload reads every field under its website key and session
            // id.
            reload();
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
        }
    }

    /**
     * Returns null until init has run.
     */
    @NonNull
    public static ChatCache getInstance() {
        return instance;
    }

    /**
     * Website-scoped values are read first; loadSession must come before the status and message
     * ids because those keys are built from session.getSessionId(). loadMessageIds then loads the
     * messages, the pending ids and the pending messages in turn. Without a session the
     * session-scoped fields are reset instead of read, and clearUpload drops any upload still
     * tracked.
     */
    private void reload() {
        loadNotificationEnabled(true);
        loadNotificationToken(true);
        loadSettings(true);
        loadToken(true);
        if (loadSession(true) != null) {
            loadNotificationStatus(true);
            loadMessageIds(true);
        } else {
            // Reset everything related to the session.
            notificationStatus = null;
            // Empty lists rather than null keep hasMessage, addMessage and the other list methods
            // usable while there is no session.
            messageIds = new ArrayList<>(0);
            messages = new ArrayList<>(0);
            pendingMessageIds = new ArrayList<>(0);
            pendingMessages = new ArrayList<>(0);
        }
        clearUpload();
    }

    /**
     * Copies the bare-key settings and session to website-suffixed keys; configure sets websiteKey
     * and reloads first, so saveSettings and saveSession write under the new key. Each step runs
     * only if the previous one succeeded, and a missing bare session leaves only the settings
     * copied.
     */
    private void restoreSession(@NonNull SettingsEvent settings) {
        if (configure(settings.getWebsiteId())) {
            if (saveSettings(settings)) {
                SessionJoinedEvent session = readSession();
                if (session != null) {
                    saveSession(session);
                }
            }
        }
    }

    /**
     * Rereads the flag when it is not loaded or clear is true; an absent or unreadable entry
     * leaves the field null, which is reported as false.
     */
    private synchronized boolean loadNotificationEnabled(boolean clear) {
        if (notificationEnabled == null || clear) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(NOTIFICATION_ENABLED_KEY + KEY_SEPARATOR + websiteKey);
                if (snapshot == null) {
                    notificationEnabled = null;
                } else {
                    notificationEnabled = (Boolean) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                Crisp.logError(Crisp.TAG, ex);
                notificationEnabled = null;
            }
        }
        return notificationEnabled != null && notificationEnabled.booleanValue();
    }

    /**
     * DiskLruCache.edit returns null while another editor for the same key is open, which is
     * reported as failure here. The stream is closed before commit so all written bytes reach the
     * entry before it is published. Identifiers are appended to log messages only when the log
     * level passes the DEBUG check.
     */
    private boolean saveNotificationEnabled(boolean enabled) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        try {
            DiskLruCache.Editor editor = diskCache.edit(NOTIFICATION_ENABLED_KEY + KEY_SEPARATOR + websiteKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Unable to " + (enabled ? "enable" : "disable") + " notifications for website" + (prodDebug ? ' ' + websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(enabled);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Keyed by session id, so session must be non-null; reload calls this only after loadSession
     * returned a session. An absent or unreadable entry keeps the field null but returns NONE.
     */
    @NonNull
    private synchronized CrispNotificationClient.PermissionStatus loadNotificationStatus(boolean clear) {
        if (notificationStatus == null || clear) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + session.getSessionId());
                if (snapshot == null) {
                    notificationStatus = null;
                } else {
                    notificationStatus = (CrispNotificationClient.PermissionStatus) new ObjectInputStream(snapshot.getInputStream(0)).readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                notificationStatus = null;
                Crisp.logError(Crisp.TAG, ex);
            }
        }
        return notificationStatus != null ? notificationStatus : CrispNotificationClient.PermissionStatus.NONE;
    }

    /**
     * Same write pattern as saveNotificationEnabled but without logging when the key is already
     * being edited.
     */
    private boolean saveNotificationStatus(@NonNull CrispNotificationClient.PermissionStatus status) {
        try {
            DiskLruCache.Editor editor = diskCache.edit(NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + session.getSessionId());
            if (editor == null) {
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(status);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * A null field is taken to mean nothing is stored, so true is returned without touching disk.
     * DiskLruCache.remove returns false when the entry does not exist, which is logged and
     * reported as failure; the field is cleared only on a successful removal.
     */
    private boolean clearNotificationStatus() {
        if (notificationStatus == null) {
            return true;
        }
        try {
            String sessionId = session.getSessionId();
            if (diskCache.remove(NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + sessionId)) {
                notificationStatus = null;
                return true;
            }
            boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "An unknown error occurred while trying to clear notifications permissions of session " + (prodDebug ? sessionId + ' ' : "") + "for website" + (prodDebug ? ' ' + websiteKey : ""));
            return false;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Stored under a bare key, so the token survives a change of website.
     */
    private boolean saveNotificationToken(@NonNull String token) {
        try {
            DiskLruCache.Editor editor = diskCache.edit(NOTIFICATION_TOKEN_KEY);
            if (editor == null) {
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(token);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Bare key; getWebsite reads it back on start-up and the constructor uses its absence to
     * trigger migration.
     */
    private boolean saveWebsite(@NonNull String website) {
        try {
            DiskLruCache.Editor editor = diskCache.edit(WEBSITE_KEY);
            if (editor == null) {
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(website);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Works on a copy so the in-memory list changes only after the caller sees the write succeed;
     * index must be between 0 and the list size, otherwise ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    private boolean addMessageId(long messageId, int index) {
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        messageIds.add(index, messageId);
        return writeMessageIds(messageIds);
    }

    /**
     * Long.valueOf makes remove match by value instead of calling remove(int index); an id that is
     * not present returns false and skips the write.
     */
    private boolean removeMessageId(long messageId) {
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        return messageIds.remove(Long.valueOf(messageId)) && writeMessageIds(messageIds);
    }

    /**
     * Replaces the whole stored list for the current session in one entry.
     */
    private boolean writeMessageIds(@NonNull ArrayList<Long> messageIds) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        try {
            DiskLruCache.Editor editor = diskCache.edit(MESSAGES_KEY + KEY_SEPARATOR + session.getSessionId());
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Unable to set Crisp messages for session " + (prodDebug ? session.getSessionId() + ' ' : "") + "for website" + (prodDebug ? ' ' + websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(messageIds);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Returns the loaded list, reading it from disk only if not yet loaded.
     */
    @NonNull
    private ArrayList<Long> getMessageIds() {
        return loadMessageIds(false);
    }

    /**
     * Reloading ids also reloads the message and pending lists so they stay aligned with the new
     * ids. Example: stored ids [5, 9] with the entry for 9 missing gives messageIds [5] and
     * messages [m5] in memory, while the stored list still holds [5, 9].
     */
    @NonNull
    private ArrayList<Long> loadMessageIds(boolean clear) {
        if (messageIds == null || clear) {
            // Set message IDs list.
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(MESSAGES_KEY + KEY_SEPARATOR + session.getSessionId());
                if (snapshot == null) {
                    messageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    @SuppressWarnings("unchecked")
                    List<Long> messageIds = (List<Long>) ois.readObject();
                    // Copied into a new ArrayList because the stored object is only cast to List.
                    this.messageIds = new ArrayList<>(messageIds);
                }
            } catch (IOException | ClassNotFoundException ex) {
                Crisp.logError(Crisp.TAG, ex);
                messageIds = new ArrayList<>(0);
            }

            loadMessages(clear);
            loadPendingMessageIds(clear);
        }
        return messageIds;
    }

    /**
     * An empty in-memory list is taken to mean nothing is stored for this session; otherwise the
     * entry must be removed for the field to be reset.
     */
    private boolean clearMessageIds() {
        if (messageIds.isEmpty()) {
            return true;
        }
        try {
            String sessionId = session.getSessionId();
            if (diskCache.remove(MESSAGES_KEY + KEY_SEPARATOR + sessionId)) {
                messageIds = new ArrayList<>(0);
                return true;
            }
            boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "An unknown error occurred while trying to clear messages of session " + (prodDebug ? sessionId + ' ' : "") + "for website" + (prodDebug ? ' ' + websiteKey : ""));
            return false;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * A fingerprint already pending is refused and logged, which is how saveMessage avoids adding
     * the same optimistic message twice.
     */
    private boolean addPendingMessageId(long messageId) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        ArrayList<Long> messageIds = new ArrayList<>(pendingMessageIds);
        if (messageIds.contains(messageId)) {
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Pending message " + (prodDebug ? messageId + " " : "") + "already exits, abort adding...");
            return false;
        }
        messageIds.add(messageId);
        return writePendingMessageIds(messageIds);
    }

    /**
     * Same value-based removal as removeMessageId, applied to the pending list.
     */
    private boolean removePendingMessageId(long messageId) {
        ArrayList<Long> messageIds = new ArrayList<>(pendingMessageIds);
        return messageIds.remove(Long.valueOf(messageId)) && writePendingMessageIds(messageIds);
    }

    /**
     * Overwrites the stored pending list for the current session with the given copy.
     */
    private boolean writePendingMessageIds(@NonNull ArrayList<Long> messageIds) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        String sessionId = session.getSessionId();
        try {
            DiskLruCache.Editor editor = diskCache.edit(PENDING_MESSAGES_KEY + KEY_SEPARATOR + sessionId);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Unable to set pending messages for session " + (prodDebug ? sessionId + ' ' : "") + "for website" + (prodDebug ? ' ' + websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(messageIds);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Returns the loaded pending ids, reading them only if not yet loaded.
     */
    @NonNull
    private ArrayList<Long> getPendingMessageIds() {
        return loadPendingMessageIds(false);
    }

    /**
     * After reading the ids, loadPendingMessages rebuilds the pending messages from them, dropping
     * ids whose message entry cannot be read.
     */
    @NonNull
    private ArrayList<Long> loadPendingMessageIds(boolean clear) {
        if (pendingMessageIds == null || clear) {
            // Set pending message IDs list.
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(PENDING_MESSAGES_KEY + KEY_SEPARATOR + session.getSessionId());
                if (snapshot == null) {
                    pendingMessageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    @SuppressWarnings("unchecked")
                    List<Long> pendingMessageIds = (List<Long>) ois.readObject();
                    this.pendingMessageIds = new ArrayList<>(pendingMessageIds);
                }
            } catch (IOException | ClassNotFoundException ex) {
                Crisp.logError(Crisp.TAG, ex);
                pendingMessageIds = new ArrayList<>(0);
            }

            loadPendingMessages(clear);
        }
        return pendingMessageIds;
    }

    /**
     * Mirrors clearMessageIds for the pending list: empty counts as nothing stored, and the field
     * resets only after the entry is removed.
     */
    private boolean clearPendingMessageIds() {
        if (pendingMessageIds.isEmpty()) {
            return true;
        }
        try {
            String sessionId = session.getSessionId();
            if (diskCache.remove(PENDING_MESSAGES_KEY + KEY_SEPARATOR + sessionId)) {
                pendingMessageIds = new ArrayList<>(0);
                return true;
            }
            boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "An unknown error occurred while trying to clear pending messages of session " + (prodDebug ? sessionId + ' ' : "") + "for website" + (prodDebug ? ' ' + websiteKey : ""));
            return false;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * The entry key uses only the fingerprint, so this both creates and overwrites a message and
     * is shared by addMessage, saveMessage and updateMessage.
     */
    private boolean writeMessage(@NonNull ChatMessage message) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        long messageId = message.getFingerprint();
        try {
            DiskLruCache.Editor editor = diskCache.edit(MESSAGE_KEY + KEY_SEPARATOR + messageId);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Unable to set Crisp message" + (prodDebug ? " " + messageId : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(message);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Returns false when no entry exists; clearMessages and deleteMessage ignore the result.
     */
    private boolean removeMessage(long id) {
        try {
            return diskCache.remove(MESSAGE_KEY + KEY_SEPARATOR + id);
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Looks up only the in-memory lists through their shared index and never reads disk; null when
     * the fingerprint is not in messageIds.
     */
    @Nullable
    private ChatMessage findCachedMessage(long messageId) {
        if (!hasMessage(messageId)) {
            return null;
        }
        int messageIndex = messageIds.indexOf(messageId);
        return messages.get(messageIndex);
    }

    /**
     * try-with-resources closes the snapshot. Any read or parse failure, including a Gson
     * JsonParseException, yields null, which loadMessages and loadPendingMessages treat as a
     * missing message.
     */
    @Nullable
    private ChatMessage readMessage(long messageId) {
        try (DiskLruCache.Snapshot snapshot = diskCache.get(MESSAGE_KEY + KEY_SEPARATOR + messageId)) {
            if (snapshot == null) {
                return null;
            }
            ObjectInputStream ois = new CompatObjectInputStream(snapshot.getInputStream(0));
            return (ChatMessage) ois.readObject();
        } catch (IOException | JsonParseException | ClassNotFoundException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return null;
        }
    }

    /**
     * Nothing is cleared when both message lists are already empty.
     */
    private boolean clearMessages() {
        if (messages.isEmpty() && pendingMessages.isEmpty()) {
            return true;
        }
        // The id lists are copied first because clearMessageIds and clearPendingMessageIds replace
        // the fields with empty lists, and the copies are then used to remove each message entry.
        // The pending ids are cleared only if the message ids were cleared, and results of the
        // per-message removals are not checked.
        ArrayList<Long> messageIds              = new ArrayList<>(this.messageIds);
        ArrayList<Long> pendingMessageIds       = new ArrayList<>(this.pendingMessageIds);
        boolean success                         = clearMessageIds() && clearPendingMessageIds();
        if (success) {
            // Clear also message lists.
            messages = new ArrayList<>(0);
            for (long id : messageIds) {
                removeMessage(id);
            }
            pendingMessages = new ArrayList<>(0);
            for (long id : pendingMessageIds) {
                removeMessage(id);
            }
        }
        return success;
    }

    /**
     * Keyed by upload id, so setUploadUrl can rewrite the same entry after adding the URL.
     */
    private boolean writeUpload(@NonNull BucketUrlUploadGenerateEvent upload) {
        try {
            DiskLruCache.Editor editor = diskCache.edit(UPLOAD_KEY + KEY_SEPARATOR + upload.getId());
            if (editor == null) {
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(upload);
            oos.close();
            editor.commit();
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * The field changes only after the disk write succeeds, so a failed write leaves the previous
     * value in effect.
     */
    public synchronized boolean setNotificationEnabled(boolean enabled) {
        if (saveNotificationEnabled(enabled)) {
            notificationEnabled = enabled;
            return true;
        }
        return false;
    }

    /**
     * Reads from disk only when the flag is not yet loaded; a missing flag counts as disabled.
     */
    public synchronized boolean isNotificationEnabled() {
        return loadNotificationEnabled(false);
    }

    /**
     * Requires a current session, since the entry is keyed by its id.
     */
    public synchronized boolean setNotificationStatus(@NonNull CrispNotificationClient.PermissionStatus status) {
        if (saveNotificationStatus(status)) {
            notificationStatus = status;
            return true;
        }
        return false;
    }

    @NonNull
    public synchronized CrispNotificationClient.PermissionStatus getNotificationStatus() {
        return loadNotificationStatus(false);
    }

    /**
     * The token is shared by all websites, and the field is set only after the write.
     */
    public synchronized boolean setNotificationToken(@NonNull String token) {
        if (saveNotificationToken(token)) {
            notificationToken = token;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Notification token saved");
            return true;
        }
        return false;
    }

    /**
     * Returns the cached token or reads it from disk when none is loaded.
     */
    @Nullable
    public synchronized String getNotificationToken() {
        return loadNotificationToken(false);
    }

    /**
     * An absent or unreadable entry yields null; with clear set the disk value replaces whatever
     * is held in memory.
     */
    @Nullable
    public synchronized String loadNotificationToken(boolean clear) {
        if (notificationToken == null || clear) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(NOTIFICATION_TOKEN_KEY);
                if (snapshot == null) {
                    notificationToken = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    notificationToken = (String) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                Crisp.logError(Crisp.TAG, ex);
                notificationToken = null;
            }
        }
        return notificationToken;
    }

    /**
     * Configuring the same website string again is refused with false and nothing is reloaded. The
     * comparison is case-sensitive while keys use the lowercased form, so switching from "ABC" to
     * "abc" saves and reloads, but every key still ends in "abc". On success reload replaces all
     * website and session fields and clears any tracked upload.
     */
    public synchronized boolean configure(@NonNull String website) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (website.equals(this.website)) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Crisp is already configured with website" + (prodDebug ? ' ' + website : "") + ", ignoring...");
            return false;
        }
        if (saveWebsite(website)) {
            this.website = website;
            websiteKey = website.toLowerCase(Locale.ROOT);
            reload();
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Crisp is configured with website" + (prodDebug ? ' ' + website : ""));
            return true;
        }
        return false;
    }

    /**
     * Reads the bare website entry only while the field is null, setting websiteKey alongside it;
     * when no entry exists the disk is read again on each call.
     */
    @Nullable
    public synchronized String getWebsite() {
        if (website == null) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(WEBSITE_KEY);
                if (snapshot == null) {
                    website = null;
                    websiteKey = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    website = (String) ois.readObject();
                    websiteKey = website.toLowerCase(Locale.ROOT);
                }
            } catch (IOException | ClassNotFoundException ex) {
                Crisp.logError(Crisp.TAG, ex);
                website = null;
                websiteKey = null;
            }
        }
        return website;
    }

    /**
     * Writes under the current websiteKey, so configure must have run for the settings to land
     * under the intended website; the field is set only after commit.
     */
    public synchronized boolean saveSettings(SettingsEvent settings) {
        try {
            DiskLruCache.Editor editor = diskCache.edit(SETTINGS_KEY + KEY_SEPARATOR + websiteKey);
            if (editor == null) {
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(settings);
            oos.close();
            editor.commit();
            this.settings = settings;
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Reads the bare settings entry without touching fields; the constructor uses it to migrate
     * settings stored without a website suffix.
     */
    @Nullable
    public synchronized SettingsEvent readSettings() {
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(SETTINGS_KEY);
            if (snapshot == null) {
                return null;
            }
            ObjectInputStream ois = new CompatObjectInputStream(snapshot.getInputStream(0));
            return (SettingsEvent) ois.readObject();
        } catch (IOException | JsonParseException | ClassNotFoundException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return null;
        }
    }

    /**
     * Returns the cached settings, reading them only when none are loaded.
     */
    @Nullable
    public synchronized SettingsEvent getSettings() {
        return loadSettings(false);
    }

    /**
     * Loads under the current websiteKey; any failure leaves the field null.
     */
    @Nullable
    public synchronized SettingsEvent loadSettings(boolean clear) {
        if (settings == null || clear) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(SETTINGS_KEY + KEY_SEPARATOR + websiteKey);
                if (snapshot == null) {
                    settings = null;
                } else {
                    ObjectInputStream ois = new CompatObjectInputStream(snapshot.getInputStream(0));
                    settings = (SettingsEvent) ois.readObject();
                }
            } catch (IOException | JsonParseException | ClassNotFoundException ex) {
                Crisp.logError(Crisp.TAG, ex);
                settings = null;
            }
        }
        return settings;
    }

    /**
     * Reads another website's settings without changing the current fields or the configured
     * website.
     */
    @Nullable
    public SettingsEvent getSettingsFor(@NonNull String website) {
        try {
            // The website is lowercased, as the stored keys are, like getSessionFor.
            DiskLruCache.Snapshot snapshot = diskCache.get(SETTINGS_KEY + KEY_SEPARATOR + website.toLowerCase(Locale.ROOT));
            if (snapshot == null) {
                return null;
            } else {
                ObjectInputStream ois = new CompatObjectInputStream(snapshot.getInputStream(0));
                return (SettingsEvent) ois.readObject();
            }
        } catch (IOException | JsonParseException | ClassNotFoundException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return null;
        }
    }

    /**
     * A null token requests a reset: with no token in memory it succeeds without touching disk,
     * otherwise the entry must be removed. A non-null token is written and then held in memory.
     */
    public synchronized boolean setToken(@Nullable String token) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        try {
            if (token == null) {
                if (this.token == null || diskCache.remove(TOKEN_KEY + KEY_SEPARATOR + websiteKey)) {
                    this.token = null;
                    Crisp.log(Logger.Level.INFO, Crisp.TAG, "Crisp token has been reset for website" + (prodDebug ? ' ' + websiteKey : ""));
                    return true;
                }
                Crisp.log(Logger.Level.ERROR, Crisp.TAG, "An unknown error has occurred while trying to reset Crisp token for website" + (prodDebug ? ' ' + websiteKey : ""));
                return false;
            }
            DiskLruCache.Editor editor = diskCache.edit(TOKEN_KEY + KEY_SEPARATOR + websiteKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Unable to set Crisp token for website" + (prodDebug ? ' ' + websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(token);
            oos.close();
            editor.commit();
            this.token = token;
            Crisp.log(Logger.Level.INFO, Crisp.TAG, "Crisp token has been set for website" + (prodDebug ? ' ' + websiteKey : ""));
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Returns the held token or loads it for the current website.
     */
    @Nullable
    public synchronized String getToken() {
        return loadToken(false);
    }

    /**
     * Keyed by websiteKey; any read failure leaves the field null.
     */
    @Nullable
    public synchronized String loadToken(boolean clear) {
        if (token == null || clear) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(TOKEN_KEY + KEY_SEPARATOR + websiteKey);
                if (snapshot == null) {
                    token = null;
                } else {
                    ObjectInputStream ois = new ObjectInputStream(snapshot.getInputStream(0));
                    token = (String) ois.readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                Crisp.logError(Crisp.TAG, ex);
                token = null;
            }
        }
        return token;
    }

    /**
     * Replaces the session field after the write, without reloading the notification status or
     * message lists that are keyed by session id.
     */
    public synchronized boolean saveSession(@NonNull SessionJoinedEvent session) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        try {
            DiskLruCache.Editor editor = diskCache.edit(SESSION_KEY + KEY_SEPARATOR + websiteKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Unable to set Crisp session " + (prodDebug ? session.getSessionId() + ' ' : "") + "for website" + (prodDebug ? ' ' + websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }
            ObjectOutputStream oos = new ObjectOutputStream(editor.newOutputStream(0));
            oos.writeObject(session);
            oos.close();
            editor.commit();
            this.session = session;
            return true;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * Reads the bare session entry for migration, leaving fields unchanged.
     */
    @Nullable
    public synchronized SessionJoinedEvent readSession() {
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(SESSION_KEY);
            if (snapshot == null) {
                return null;
            }
            ObjectInputStream ois = new CompatObjectInputStream(snapshot.getInputStream(0));
            return (SessionJoinedEvent) ois.readObject();
        } catch (IOException | JsonParseException | ClassNotFoundException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return null;
        }
    }

    /**
     * Returns the held session or loads it for the current website.
     */
    @Nullable
    public synchronized SessionJoinedEvent getSession() {
        return loadSession(false);
    }

    /**
     * A missing entry is logged as a warning and leaves the field null, which reload treats as
     * having no session.
     */
    @Nullable
    public synchronized SessionJoinedEvent loadSession(boolean clear) {
        if (session == null || clear) {
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(SESSION_KEY + KEY_SEPARATOR + websiteKey);
                if (snapshot == null) {
                    boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                    Crisp.log(Logger.Level.WARN, Crisp.TAG, "Session not found for website" + (prodDebug ? " " + websiteKey : ""));
                    session = null;
                } else {
                    ObjectInputStream ois = new CompatObjectInputStream(snapshot.getInputStream(0));
                    session = (SessionJoinedEvent) ois.readObject();
                }
            } catch (IOException | JsonParseException | ClassNotFoundException ex) {
                Crisp.logError(Crisp.TAG, ex);
                session = null;
            }
        }
        return session;
    }

    /**
     * Reads another website's session using the same lowercased key as configure, without changing
     * fields.
     */
    @Nullable
    public synchronized SessionJoinedEvent getSessionFor(@NonNull String website) {
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(SESSION_KEY + KEY_SEPARATOR + website.toLowerCase(Locale.ROOT));
            if (snapshot == null) {
                return null;
            } else {
                ObjectInputStream ois = new CompatObjectInputStream(snapshot.getInputStream(0));
                return (SessionJoinedEvent) ois.readObject();
            }
        } catch (IOException | JsonParseException | ClassNotFoundException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return null;
        }
    }

    /**
     * The session entry is removed last because clearing messages and notification status builds
     * keys from session.getSessionId(). The steps stop at the first failure, which leaves session
     * set even though earlier steps may already have cleared their data. A null session counts as
     * already reset and returns true.
     */
    public synchronized boolean resetSession() {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (session == null) {
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Session has already been reset for website" + (prodDebug ? ' ' + websiteKey : "") + ", ignoring...");
            return true;
        }
        try {
            if (clearMessages() && clearUpload() &&
                    clearNotificationStatus() &&
                    diskCache.remove(SESSION_KEY + KEY_SEPARATOR + websiteKey)) {
                session = null;
                Crisp.log(Logger.Level.INFO, Crisp.TAG, "Session reset for website" + (prodDebug ? ' ' + websiteKey : ""));
                return true;
            }
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "An unknown error occurred while trying to reset session for website" + (prodDebug ? ' ' + websiteKey : ""));
            return false;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }

    /**
     * A fingerprint already in messageIds is refused. The new message is appended to a copy and
     * sorted by timestamp; Collections.sort is stable, so a message whose timestamp equals an
     * existing one lands after it. Example: timestamps [10, 20, 30] plus a new message at 20 gives
     * index 2.
     */
    public synchronized boolean addMessage(@NonNull ChatMessage message) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        long messageId = message.getFingerprint();
        if (hasMessage(messageId)) {
            // ERROR: Message already added.
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "Message " + (prodDebug ? messageId + " " : "") + "already exits, abort adding...");
            return false;
        }
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);
        messages.add(message);
        Collections.sort(messages, (first, second) -> {
            // Sort by creation date.
            return Long.compare(first.getTimestamp().getTime(), second.getTimestamp().getTime());
        });
        int messageIndex = messages.indexOf(message);
        ChatUser user = message.getUser();
        boolean isIncomingMessage = message.isIncoming();
        ChatMessage previousMessage = null;
        boolean previousMessageUpdated = false;

        // The message with DeviceUtils.composeMessageId skips grouping. Otherwise it opens a group
        // when it is first or the previous message has another user id, compared with
        // Objects.equals so two null ids match. When the user matches, the previous message stops
        // being last of its group and is rewritten at once. user must be non-null here.
        if (message.getFingerprint() != DeviceUtils.composeMessageId) {
            String userId = user.getUserId();
            previousMessage = messageIndex > 0 ? messages.get(messageIndex - 1) : null;
            ChatUser previousUser = previousMessage != null ? previousMessage.getUser() : null;
            String previousUserId = previousUser != null ? previousUser.getUserId() : null;
            if (previousMessage == null || !Objects.equals(userId, previousUserId)) {
                message.setFirstOfGroup(true);
            } else {
                previousMessage.setLastOfGroup(false);
                previousMessageUpdated = updateMessage(previousMessage, false);
            }
        }

        // The message entry is written first, then the id list with the id at messageIndex, then,
        // for outgoing messages only, the pending id list; the fields change only after all needed
        // writes succeed.
        if (writeMessage(message) && addMessageId(messageId, messageIndex)) {
            // Add optimistic message ID only for pending messages.
            if (isIncomingMessage || addPendingMessageId(messageId)) {
                // Inserting at messageIndex keeps messageIds and messages aligned and in timestamp
                // order.
                this.messageIds.add(messageIndex, messageId);
                if (!isIncomingMessage) {
                    this.pendingMessageIds.add(messageId);
                    this.pendingMessages.add(message);
                }
                this.messages.add(messageIndex, message);
                // The change event for the regrouped previous message is sent only when the whole
                // add succeeds.
                if (previousMessageUpdated) {
                    ChatEventBus.getInstance().notifyMessageChanged(previousMessage);
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Non-optimistic saves go to updateMessage. Optimistic saves write the entry and append to the
     * pending lists without touching messageIds; when the fingerprint is already pending the
     * append is skipped and true is still returned.
     */
    public synchronized boolean saveMessage(@NonNull ChatMessage message, boolean needToExist, boolean isOptimistic) {
        if (!isOptimistic) {
            return updateMessage(message, needToExist);
        }
        long key = message.getFingerprint();
        if (needToExist && !hasMessage(key)) { // message with such key doesn't exist yet
            return false;
        }
        if (writeMessage(message)) {
            if (addPendingMessageId(key)) {
                pendingMessageIds.add(key);
                pendingMessages.add(message);
            }
            return true;
        }
        return false;
    }

    /**
     * needToExist false skips the check, so the fingerprint must already be in messageIds;
     * otherwise indexOf gives -1 and messages.set throws IndexOutOfBoundsException after the disk
     * write. Only the main message list is refreshed; pendingMessages keeps whatever object it
     * holds.
     */
    public synchronized boolean updateMessage(@NonNull ChatMessage message, boolean needToExist) {
        long key = message.getFingerprint();
        if (needToExist && !hasMessage(key)) { // message with such key doesn't exist yet
            return false;
        }
        if (writeMessage(message)) {
            int messageIndex = this.messageIds.indexOf(key);
            this.messages.set(messageIndex, message);
            return true;
        }
        return false;
    }

    /**
     * Works on the cached object found by fingerprint, not on the argument, and returns null when
     * the message is not in the in-memory lists.
     */
    @Nullable
    public synchronized ChatMessage acknowledgeMessage(@NonNull ChatMessage message, boolean delivered) {
        long messageId = message.getFingerprint();
        ChatMessage cachedMessage = getMessage(messageId);
        if (cachedMessage == null) {
            return null;
        }

        cachedMessage.setSending(false);
        cachedMessage.setDelivered(delivered);

        // Once delivered, the message is also dropped from the stored pending list. When either
        // write fails, null is returned, though the cached object already had sending and
        // delivered changed.
        if (!updateMessage(cachedMessage, false) || (delivered && !removePendingMessageId(messageId))) {
            return null;
        }

        if (delivered) {
            // The same index is removed from both pending lists to keep them aligned; -1 means the
            // id is already absent from memory.
            int pendingMessageIndex = pendingMessageIds.indexOf(messageId);
            if (pendingMessageIndex > -1) {
                pendingMessageIds.remove(pendingMessageIndex);
                pendingMessages.remove(pendingMessageIndex);
            }
        }

        return cachedMessage;
    }

    /**
     * Fingerprints not in memory are skipped without affecting the result. A failed rewrite sets
     * the result to false but the loop moves on. Each found message is marked read and becomes
     * last read only if it was unread until now.
     */
    public synchronized boolean markMessagesRead(@NonNull List<Long> messageFingerprints) {
        boolean success = true;

        for (long messageId : messageFingerprints) {
            ChatMessage message = findCachedMessage(messageId);
            if (message == null) {
                continue;
            }

            boolean wasUnread = message.isUnread();

            message.setRead(true);
            message.setLastRead(wasUnread);
            if (!updateMessage(message, false)) {
                success = false;
                continue;
            }

            if (wasUnread) {
                // Only a message that was unread when it was marked becomes last read. Earlier
                // messages still flagged as last read then lose the flag, each is rewritten, and an
                // event is dispatched for it.
                int messageIndex = messageIds.indexOf(messageId);
                // The sublist is copied because Collections.reverse on a subList view would
                // reverse the backing messages list. Example: with messages [a, b, c], a flagged
                // last read and c newly read, the copy is [a, b], reversed to [b, a], and only a
                // is cleared.
                List<ChatMessage> previousMessages = new ArrayList<>(messages.subList(0, messageIndex));

                Collections.reverse(previousMessages);

                List<ChatMessage> updatedMessages = new ArrayList<>(0);

                // Walk back from the newest previous message.
                for (ChatMessage previousMessage : previousMessages) {
                    // Skip messages that are not marked as last read.
                    if (!previousMessage.isLastRead()) {
                        continue;
                    }

                    previousMessage.setLastRead(false);
                    updatedMessages.add(previousMessage);
                }

                // Change events go out only for messages rewritten successfully; failures here do
                // not change the returned value.
                for (ChatMessage updatedMessage : updatedMessages) {
                    if (updateMessage(updatedMessage, false)) {
                        ChatEventBus.getInstance().notifyMessageChanged(updatedMessage);
                    }
                }
            }
        }

        return success;
    }

    /**
     * Checks only the in-memory ids, by linear search, so messageIds must already be loaded.
     */
    public synchronized boolean hasMessage(long messageId) {
        return this.messageIds.contains(messageId);
    }

    /**
     * Reads memory only; null when the message is not loaded.
     */
    @Nullable
    public synchronized ChatMessage getMessage(long messageId) {
        return findCachedMessage(messageId);
    }

    /**
     * Returns the live list held in memory, loading it only when absent.
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> getMessages() {
        return loadMessages(false);
    }

    /**
     * Rebuilds messages from messageIds; the ListIterator lets ids whose entry is missing or
     * unreadable be removed during the walk, so both lists keep the same length and order. The
     * removal affects memory only, not the stored id list.
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> loadMessages(boolean clear) {
        if (messages == null || clear) {
            messages = new ArrayList<>(messageIds.size());
            ListIterator<Long> it = messageIds.listIterator();
            while (it.hasNext()) {
                long mid = it.next();
                ChatMessage message = readMessage(mid);
                if (message != null) {
                    messages.add(message);
                } else {
                    it.remove();
                }
            }
        }
        return messages;
    }

    /**
     * The result follows the order of ids; unknown fingerprints are skipped, so it can be shorter
     * than the input.
     */
    @NonNull
    public synchronized List<ChatMessage> getMessagesById(@NonNull List<Long> ids) {
        List<ChatMessage> messageList = new ArrayList<>(ids.size());
        for (long messageId : ids) {
            ChatMessage message = findCachedMessage(messageId);
            if (message != null) {
                messageList.add(message);
            }
        }
        return messageList;
    }

    /**
     * Content is cast to FileMessage whenever isFile is true; only files that report a supported
     * image are kept, in message order.
     */
    @NonNull
    public synchronized ArrayList<FileMessage> getAttachments() {
        ArrayList<ChatMessage> messages = new ArrayList<>(getMessages());
        ArrayList<FileMessage> attachments = new ArrayList<>(messages.size());
        for (ChatMessage message : messages) {
            if (message.isFile() && ((FileMessage) message.getContent()).isSupportedImage()) {
                attachments.add((FileMessage) message.getContent());
            }
        }

        return attachments;
    }

    /**
     * Returns the live pending list, loading it only when absent.
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> getPendingMessages() {
        return loadPendingMessages(false);
    }

    /**
     * Rebuilds pendingMessages from pendingMessageIds in order, dropping ids whose message entry
     * cannot be read, in memory only.
     */
    @NonNull
    public synchronized ArrayList<ChatMessage> loadPendingMessages(boolean clear) {
        if (pendingMessages == null || clear) {
            pendingMessages = new ArrayList<>(pendingMessageIds.size());
            ListIterator<Long> it = pendingMessageIds.listIterator();
            while (it.hasNext()) {
                long pendingMessageId = it.next();
                ChatMessage message = readMessage(pendingMessageId);
                if (message != null) {
                    pendingMessages.add(message);
                } else {
                    it.remove();
                }
            }
        }
        return pendingMessages;
    }

    /**
     * Groups consecutive messages for which DateUtils.isSameDay holds against the first message of
     * the run; each key is that first message's timestamp, not the start of the day. Example:
     * messages at 9:00 and 15:00 on one day and 8:00 the next give two keys, 9:00 with two
     * messages and 8:00 with one. The TreeMap keeps keys in ascending order.
     */
    @NonNull
    public synchronized TreeMap<Date, ArrayList<ChatMessage>> getMessagesByDay() {
        TreeMap<Date, ArrayList<ChatMessage>> messagesByDay = new TreeMap<>();
        Date day = null;
        ArrayList<ChatMessage> dayMessages = null;
        for (ChatMessage message : new ArrayList<>(getMessages())) {
            Date date = message.getTimestamp();
            if (day == null) {
                dayMessages = new ArrayList<>(Collections.singletonList(message));
                day = date;
            } else if (DateUtils.isSameDay(day, date)) {
                dayMessages.add(message);
            } else {
                // A new day starts, store the previous one.
                messagesByDay.put(day, dayMessages);
                dayMessages = new ArrayList<>(Collections.singletonList(message));
                day = date;
            }
        }
        // The last run is never stored inside the loop, so it is added here; nothing is added when
        // there are no messages.
        if (day != null && !messagesByDay.containsKey(day)) {
            messagesByDay.put(day, dayMessages);
        }
        return messagesByDay;
    }

    /**
     * Refused with a warning when the fingerprint is not loaded. The stored id list is rewritten
     * first; only then are the message entry removed, with its result ignored, and the aligned
     * in-memory entries dropped. Pending lists are left unchanged.
     */
    public synchronized boolean deleteMessage(long messageId) {
        boolean prodDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!hasMessage(messageId)) {
            // WARNING: Message not found.
            Crisp.log(Logger.Level.WARN, Crisp.TAG, "Message" + (prodDebug ? " " + messageId : "") + " not found, aborting deletion...");
            return false;
        }
        if (removeMessageId(messageId)) {
            removeMessage(messageId);
            // Remove from the in-memory lists.
            int messageIndex = messageIds.indexOf(messageId);
            if (messageIndex > -1) {
                messageIds.remove(messageIndex);
                messages.remove(messageIndex);
            }
            return true;
        }

        Crisp.log(Logger.Level.WARN, Crisp.TAG, "Failed to remove message" + (prodDebug ? " " + messageId : ""));
        return false;
    }

    /**
     * Scans a copy of the in-memory list only, so messages not loaded are not considered.
     */
    public synchronized boolean hasUnreadMessages() {
        for (ChatMessage message : new ArrayList<>(messages)) {
            if (message.isUnread()) {
                return true; // At least one unread message
            }
        }
        return false;
    }

    /**
     * True when any loaded message is incoming and DeviceUtils does not report it as reserved.
     */
    public synchronized boolean hasOperatorMessages() {
        for (ChatMessage message : new ArrayList<>(messages)) {
            if (message.isIncoming() && !DeviceUtils.isReservedMessage(message)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps loaded messages whose origin type is LOCAL and that DeviceUtils does not report as
     * reserved, in list order.
     */
    public synchronized List<ChatMessage> getLocalMessages() {
        List<ChatMessage> newMessages = new ArrayList<>(messages.size());
        for (ChatMessage message : new ArrayList<>(messages)) {
            if ((message.getOrigin().getOriginType() == ChatMessage.MessageOrigin.OriginType.LOCAL) && !DeviceUtils.isReservedMessage(message)) {
                newMessages.add(message);
            }
        }
        return newMessages;
    }

    /**
     * Returns the first loaded message in list order whose content reports invalid, or null.
     */
    public synchronized ChatMessage getFirstInvalidMessage() {
        for (ChatMessage message : new ArrayList<>(messages)) {
            // The contact request is never chosen.
            if ((message.getFingerprint() != DeviceUtils.contactRequestId) && message.getContent().isInvalid()) {
                return message;
            }
        }
        return null;
    }

    /**
     * Checks the in-memory pending ids only.
     */
    public synchronized boolean hasPendingMessageId(long messageId) {
        return pendingMessageIds.contains(messageId);
    }

    /**
     * Only one upload is tracked: while uploadId is set, a new upload is refused. The id is
     * recorded only after the entry is written.
     */
    public synchronized boolean setUpload(@NonNull BucketUrlUploadGenerateEvent upload) {
        if (uploadId != null) {
            return false;
        }
        if (writeUpload(upload)) {
            this.uploadId = upload.getId();
            return true;
        }
        return false;
    }

    /**
     * Rereads the tracked upload as a freshly deserialized object, sets its URL and writes it
     * back; an upload whose id differs from the tracked one is refused.
     */
    public synchronized boolean setUploadUrl(@NonNull BucketUrlUploadGenerateEvent upload, @NonNull URL url) {
        BucketUrlUploadGenerateEvent pendingUpload = getUpload();
        if (pendingUpload != null && upload.getId().equals(pendingUpload.getId())) {
            pendingUpload.setUrl(url);
            return writeUpload(pendingUpload);
        }
        return false;
    }

    /**
     * Each call deserializes a new object from disk, so changes to the returned value persist only
     * through writeUpload. A missing or unreadable entry forgets the tracked id.
     */
    @Nullable
    public synchronized BucketUrlUploadGenerateEvent getUpload() {
        if (uploadId == null) {
            return null;
        }
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(UPLOAD_KEY + KEY_SEPARATOR + uploadId);
            if (snapshot == null) {
                uploadId = null;
                return null;
            }
            ObjectInputStream ois = new CompatObjectInputStream(snapshot.getInputStream(0));
            return (BucketUrlUploadGenerateEvent) ois.readObject();
        } catch (IOException | JsonParseException | ClassNotFoundException ex) {
            Crisp.logError(Crisp.TAG, ex);
            uploadId = null;
            return null;
        }
    }

    /**
     * No tracked id counts as cleared. The id is dropped only when the entry is removed; a missing
     * entry makes DiskLruCache.remove return false, which is logged as failure and keeps the id.
     */
    public synchronized boolean clearUpload() {
        if (uploadId == null) {
            return true;
        }
        try {
            if (diskCache.remove(UPLOAD_KEY + KEY_SEPARATOR + uploadId)) {
                uploadId = null;
                return true;
            }
            Crisp.log(Logger.Level.ERROR, Crisp.TAG, "An unknown error occurred while trying to clear pending upload");
            return false;
        } catch (IOException ex) {
            Crisp.logError(Crisp.TAG, ex);
            return false;
        }
    }
}
