/*
 * Pairs an int type with raw payload bytes. The of factory and readStrings are inverses: one
 * writes a sequence of modified-UTF-8 strings, each with a two-byte length prefix, and the other
 * reads them back.
 */
package net.quaritor.comm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.quaritor.comm.data.CollectedData;

/**
 * A message between the management server and the agent: its type and payload. Text payloads
 * are a series of strings as CollectedData writes them.
 */
public class CommMessage {
    private final int type;
    private final byte[] payload;

    public CommMessage(final int type, final byte[] payload) {
        this.type = type;
        // The array is stored as given and getPayload returns that same array, so neither side
        // copies it.
        this.payload = payload;
    }

    /**
     * An empty list gives an empty payload, which readStrings turns back into an empty list; a
     * string over 65535 encoded bytes makes writeUTF throw.
     */
    public static CommMessage of(final int type, final List<String> strings) throws IOException {
        final CollectedData data = new CollectedData();
        for (final String text : strings) {
            data.writeString(text);
        }
        return new CommMessage(type, data.toByteArray());
    }

    public int getType() {
        return type;
    }

    public byte[] getPayload() {
        return payload;
    }

    public List<String> readStrings() throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        final List<String> strings = new ArrayList<>();
        // available is exact for a byte-array stream, and a partial string at the end throws
        // EOFException instead of being dropped.
        while (in.available() > 0) {
            strings.add(in.readUTF());
        }
        return strings;
    }
}
