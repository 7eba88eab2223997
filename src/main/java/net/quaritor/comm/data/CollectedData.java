/*
 * Collects typed values big-endian into an in-memory buffer. toByteArray can be called at any
 * point and returns a copy of what has been written so far.
 */
package net.quaritor.comm.data;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Records collected for the management server, written big-endian; a string is its UTF-8 length
 * (two bytes) and bytes.
 */
public class CollectedData {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    public void writeLong(final long value) throws IOException {
        out.writeLong(value);
    }

    public void writeInt(final int value) throws IOException {
        out.writeInt(value);
    }

    public void writeString(final String value) throws IOException {
        // A string whose encoding exceeds 65535 bytes makes writeUTF throw UTFDataFormatException.
        out.writeUTF(value);
    }

    public void append(final CollectedData other) throws IOException {
        // Copies the other buffer's bytes as they stand now; later writes to it are not reflected
        // here.
        out.write(other.toByteArray());
    }

    public byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
