/*
 * Acknowledgement handler: clears the dispatcher's binary message counters, including the count
 * for this message itself, and sends no reply.
 */
package net.quaritor.comm;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * The server has the binary transfer statistics: counting starts again.
 */
public class BtStatsReceivedStrategy implements BinaryMessageStrategy {
    /**
     * A Provider, because the dispatcher is built with this strategy inside its strategy map;
     * resolving it only when process runs avoids a construction cycle.
     */
    private final Provider<MessageDispatcher> dispatcher;

    @Inject
    public BtStatsReceivedStrategy(final Provider<MessageDispatcher> dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Optional<CommMessage> process(final CommMessage message) {
        dispatcher.get().resetBinaryCounts();
        return Optional.absent();
    }
}
