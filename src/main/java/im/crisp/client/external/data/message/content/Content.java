package im.crisp.client.external.data.message.content;

/**
 * Base class of every message content that can be shown or received.
 */
public abstract class Content {
}
