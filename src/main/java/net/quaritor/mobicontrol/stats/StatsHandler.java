/*
 * Answers a stats message with a full snapshot, one KEY=VALUE string per entry, in a reply of the
 * request's own type.
 */
package net.quaritor.mobicontrol.stats;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.IOException;
import java.util.Arrays;

import net.quaritor.comm.CommMessage;
import net.quaritor.comm.handlers.CommMessageHandler;
import net.quaritor.mobicontrol.snapshot.SnapshotBuilder;

/**
 * Answers a stats request with the device snapshot, one "KEY=VALUE" string each.
 */
public class StatsHandler implements CommMessageHandler {
    private final SnapshotBuilder snapshotBuilder;

    @Inject
    public StatsHandler(final SnapshotBuilder snapshotBuilder) {
        this.snapshotBuilder = snapshotBuilder;
    }

    @Override
    public Optional<CommMessage> handle(final CommMessage message) throws IOException {
        // Passing false asks for the full snapshot, with every item included.
        final String snapshot = snapshotBuilder.build(false).toString();
        // String.split drops trailing empty strings, so "a=1\nb=2\n" gives ["a=1", "b=2"]. The
        // empty snapshot is handled separately because "".split gives [""], one empty entry.
        return Optional.of(CommMessage.of(message.getType(),
                snapshot.isEmpty() ? Arrays.<String>asList() : Arrays.asList(snapshot.split("\n"))));
    }
}
