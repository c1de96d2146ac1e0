package im.crisp.client.internal.form;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.data.message.content.AnimationContent;
import im.crisp.client.external.data.message.content.AudioContent;
import im.crisp.client.external.data.message.content.CarouselContent;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.data.message.content.FieldContent;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.PickerContent;
import im.crisp.client.external.data.message.content.TextContent;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides means of handling a specific message content
 */
public abstract class MessageContent {

    /**
     * Maps each external content class, matched exactly and not by subclass, to the internal class
     * that handles it.
     */
    private final static Map<Class<? extends Content>, Class<? extends MessageContent>> CONTENT_HANDLERS;

    static {
        CONTENT_HANDLERS = new HashMap<>();
        CONTENT_HANDLERS.put(AnimationContent.class, AnimationMessage.class);
        CONTENT_HANDLERS.put(AudioContent.class, AudioMessage.class);
        CONTENT_HANDLERS.put(CarouselContent.class, CarouselMessage.class);
        CONTENT_HANDLERS.put(FieldContent.class, FieldMessage.class);
        CONTENT_HANDLERS.put(FileContent.class, FileMessage.class);
        CONTENT_HANDLERS.put(PickerContent.class, PickerField.class);
        CONTENT_HANDLERS.put(TextContent.class, TextMessage.class);
    }

    /**
     * Gets a corresponding `MessageContent`
     *
     * @param content Internal content model
     * @return Concrete `MessageContent` class
     * @throws IllegalArgumentException No concrete `MessageContent` could be found
     */
    @Nullable
    public static MessageContent fromContent(@NonNull Content content) throws IllegalArgumentException {
        // The runtime class is used for lookup, so a subclass of a registered content type is not
        // found and is rejected.
        Class<? extends Content> contentClass = content.getClass();
        Class<? extends MessageContent> handlerClass = CONTENT_HANDLERS.get(contentClass);

        if (handlerClass != null) {
            try {
                // Each handler must declare a public static fromExternal that takes exactly the
                // registered content class.
                Method fromExternal = handlerClass.getMethod("fromExternal", contentClass);
                // The result can be null when a handler rejects its input, for example when a URL
                // is malformed.
                return (MessageContent) fromExternal.invoke(null, content);
            } catch (Exception e) {
                throw new IllegalArgumentException("Unknown " + contentClass.getSimpleName() + " content. Ignoring...", e);
            }
        }

        // A content class with no registered handler is rejected the same way as a failed
        // conversion.
        throw new IllegalArgumentException("Unknown " + contentClass.getSimpleName() + " content. Ignoring...");
    }

    /**
     * Gets an external representation of the content
     *
     * @return Content representation or null
     */
    @Nullable
    public abstract Content toContent();

    /**
     * Copies values from another `MessageContent`
     *
     * @param srcContent `MessageContent` to copy data from
     */
    public void mergeFrom(@NonNull MessageContent srcContent) {
        // Nothing to merge by default
    }

    /**
     * Whether the `MessageContent` considered invalid or not
     *
     * @return Valid or not?
     */
    public boolean isInvalid() {
        // Content is valid by default. Subclasses that can hold incomplete user input override
        // this.
        return false;
    }

}
