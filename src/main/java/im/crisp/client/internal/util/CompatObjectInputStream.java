/*
 * Deserializes objects while tolerating serialVersionUID differences between the stream and the
 * classes loaded now. Each class descriptor read from the stream is compared with the descriptor
 * of the local class of the same name. On a mismatch, the local descriptor is returned so reading
 * continues instead of failing. The last stream UID seen is kept for callers through
 * getStreamSerialVersionUID.
 */
package im.crisp.client.internal.util;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * ObjectInputStream that silently overrides serialVersionUID mismatches during deserialization.
 */
public final class CompatObjectInputStream extends ObjectInputStream {

    /**
     * Stays 0 until a descriptor with a loadable local class is read; it is overwritten per
     * descriptor, so after reading nested objects it holds the UID of the last class read.
     */
    private long streamSerialVersionUID = 0;

    public CompatObjectInputStream(InputStream in) throws IOException {
        super(in);
    }

    public long getStreamSerialVersionUID() {
        return streamSerialVersionUID;
    }

    @Override
    protected ObjectStreamClass readClassDescriptor() throws ClassNotFoundException, IOException {
        final ObjectStreamClass streamClassDescriptor = super.readClassDescriptor();
        final Class<?> localClass;
        try {
            localClass = Class.forName(streamClassDescriptor.getName());
        } catch (ClassNotFoundException exception) {
            Crisp.log(Logger.Level.ERROR, "Serialization", "No local class for " + streamClassDescriptor.getName() + " (cause: " + exception.getLocalizedMessage() + ')');
            // Returning the stream descriptor leaves class resolution to the normal
            // ObjectInputStream path.
            return streamClassDescriptor;
        }
        final ObjectStreamClass localClassDescriptor = ObjectStreamClass.lookup(localClass);
        if (localClassDescriptor != null) {
            final long localSUID = localClassDescriptor.getSerialVersionUID();
            final long streamSUID = streamClassDescriptor.getSerialVersionUID();
            streamSerialVersionUID = streamSUID;
            // Example: stream UID 1 and local UID 2 log a warning and return the local descriptor,
            // so fields are read against the local class layout.
            if (streamSUID != localSUID) {
                final StringBuffer buffer = new StringBuffer("Overriding serialized class version mismatch: ");
                buffer.append("local serialVersionUID = ").append(localSUID);
                buffer.append(" stream serialVersionUID = ").append(streamSerialVersionUID);
                // The exception is only built to format the log message and is never thrown.
                final InvalidClassException exception = new InvalidClassException(buffer.toString());
                Crisp.log(Logger.Level.WARN, "Serialization", "Potentially Fatal Deserialization Operation (cause: "+ exception.getLocalizedMessage() + ").");
                return localClassDescriptor;
            }
        }
        return streamClassDescriptor;
    }

}
