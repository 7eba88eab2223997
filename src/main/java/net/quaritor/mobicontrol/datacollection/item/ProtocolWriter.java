/*
 * Static helpers only; the private constructor prevents instances.
 */
package net.quaritor.mobicontrol.datacollection.item;

import java.io.IOException;

import net.quaritor.comm.data.CollectedData;

/**
 * Writes the fields of collected records as the management server reads them.
 */
public final class ProtocolWriter {
    private ProtocolWriter() {
    }

    /** A timestamp is milliseconds since the epoch. */
    public static void writeTimestamp(final long timestamp, final CollectedData data) throws IOException {
        // The value goes to writeLong unchanged, for example a System.currentTimeMillis() reading.
        data.writeLong(timestamp);
    }
}
