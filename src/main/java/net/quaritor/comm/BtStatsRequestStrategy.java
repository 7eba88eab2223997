/*
 * Replies with one "TYPE=COUNT" string for each counted binary message type. The counts come from
 * a copy of the dispatcher's counters.
 */
package net.quaritor.comm;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Answers with the binary transfers received since the server last confirmed: "TYPE=COUNT" each.
 */
public class BtStatsRequestStrategy implements BinaryMessageStrategy {
    private final Provider<MessageDispatcher> dispatcher;

    @Inject
    public BtStatsRequestStrategy(final Provider<MessageDispatcher> dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Optional<CommMessage> process(final CommMessage message) throws IOException {
        final List<String> counts = new ArrayList<>();
        // The dispatcher counts this request before process runs, so the list is never empty.
        // EnumMap keeps declaration order: two requests and one certificate transfer give
        // "BT_STATS_REQUEST=2" then "BT_CERT_PFX=1".
        for (final Map.Entry<MessageType, Integer> entry : dispatcher.get().getBinaryCounts().entrySet()) {
            counts.add(entry.getKey() + "=" + entry.getValue());
        }
        return Optional.of(CommMessage.of(message.getType(), counts));
    }
}
