package im.crisp.client.internal.dto;

/**
 * Context of the session, as sent in session:joined. No member of it is read.
 */
public final class SessionContext
{
}
