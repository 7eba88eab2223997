/*
 * On request, collects mobile traffic records and returns their serialised bytes under the
 * request's own type. A collection failure is logged and produces no reply rather than an error.
 */
package net.quaritor.comm;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import net.quaritor.mobicontrol.datacollection.CollectionException;
import net.quaritor.mobicontrol.datacollection.item.traffic.TrafficCollector;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.CollectionRequest;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Answers with the cellular traffic records collected so far.
 */
public class TemStatsRequestStrategy implements BinaryMessageStrategy {
    private final TrafficCollector trafficCollector;
    private final Logger logger;

    @Inject
    public TemStatsRequestStrategy(final TrafficCollector trafficCollector, final Logger logger) {
        this.trafficCollector = trafficCollector;
        this.logger = logger;
    }

    @Override
    public Optional<CommMessage> process(final CommMessage message) {
        try {
            // The collected bytes are sent as they are, so the payload's layout is whatever the
            // collector wrote, not a list of strings that readStrings could decode.
            return Optional.of(new CommMessage(message.getType(), trafficCollector.collect(CollectionRequest.MOBILE).toByteArray()));
        } catch (final CollectionException e) {
            logger.error(e, "[TemStatsRequestStrategy][process] no traffic records");
            return Optional.absent();
        }
    }
}
