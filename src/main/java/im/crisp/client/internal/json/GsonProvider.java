/*
 * Builds three Gson instances once, when the class loads, from one builder that holds every custom
 * adapter and factory, and hands them out as shared instances. The three differ only in which
 * field modifiers they exclude and in whether they pretty-print.
 */
package im.crisp.client.internal.json;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatUser;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.event.MessageReceivedEvent;
import im.crisp.client.internal.event.MessageSentEvent;
import im.crisp.client.internal.event.MessageUpdatedEvent;

import java.lang.reflect.Modifier;
import java.util.Date;

/**
 * Centralizes {@link Gson} configuration: registers the custom type adapters and type adapter
 * factories used to (de)serialize model objects.
 */
public final class GsonProvider {

    private static final GsonBuilder gsonBuilder;
    private static final Gson gson;
    private static final Gson gsonWithTransient;
    private static final Gson prettyGson;

    static {
        // Gson checks later registrations first. ChatMessageExtrasFactory is registered after the
        // ChatMessage adapter, so for ChatMessage it wraps that adapter and reaches it through
        // getDelegateAdapter.
        GsonBuilder builder =
                new GsonBuilder()
                        .registerTypeAdapter(ChatMessage.class, new ChatMessageAdapter())
                        .registerTypeAdapter(Date.class, new DateAdapter())
                        .registerTypeAdapter(SessionState.Intent.Game.class, new GameStateAdapter())
                        .registerTypeAdapter(
                                SessionState.Intent.Feedback.class, new FeedbackStateAdapter())
                        .registerTypeAdapter(
                                SessionState.Intent.Identity.class, new IdentityStateAdapter())
                        .registerTypeAdapter(MessageReceivedEvent.class, new MessageReceivedAdapter())
                        .registerTypeAdapter(MessageSentEvent.class, new MessageSentAdapter())
                        .registerTypeAdapter(
                                MessageUpdatedEvent.class, new MessageUpdatedDeserializer())
                        .registerTypeAdapter(
                                ChatMessage.MessageOrigin.class, new OriginDeserializer())
                        .registerTypeAdapter(
                                Message.Origin.class, new MessageOriginAdapter())
                        .registerTypeAdapter(ChatUser.class, new UserDeserializer())
                        .registerTypeAdapter(Uri.class, new UriAdapter())
                        .registerTypeAdapterFactory(new TextMessageAdapter())
                        .registerTypeAdapterFactory(new ChatMessageExtrasFactory())
                        .registerTypeAdapterFactory(new SettingsEventAdapter());
        // This keeps the same builder that the three create calls below go on changing, so it ends
        // up with the last configuration, pretty printing included.
        gsonBuilder = builder;

        // Exclude static and transient fields
        gson =
                builder.excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                        .create();
        // excludeFieldsWithModifiers replaces the earlier modifier set rather than adding to it,
        // so this instance keeps transient fields while still skipping static ones. Each create
        // call captures the builder as it is at that moment, so later changes do not affect
        // instances already built.
        gsonWithTransient = builder.excludeFieldsWithModifiers(Modifier.STATIC).create();
        // Transient exclusion is turned back on here. Because this is the last step, only this
        // instance and the stored builder pretty-print.
        prettyGson =
                builder.excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                        .setPrettyPrinting()
                        .create();
    }

    /**
     * Gets a serializer configured to skip both {@code transient} and {@code static} fields.
     */
    public static Gson getGson() {
        return gson;
    }

    /**
     * Gets a serializer configured to skip {@code static} fields only.
     */
    public static Gson getGsonWithTransient() {
        return gsonWithTransient;
    }

    /**
     * Gets a serializer configured to skip both {@code transient} and {@code static} fields, with
     * pretty printing.
     */
    public static Gson getPrettyGson() {
        return prettyGson;
    }
}
