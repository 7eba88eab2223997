/*
 * Lifecycle contract for a traffic collector that also receives message-bus messages: start begins
 * monitoring, stop ends it, collect returns data for a request, and receive handles bus messages.
 * Implementations such as NetworkTrafficMonitor expect start and stop to alternate.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import net.quaritor.comm.data.CollectedData;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageException;
import net.quaritor.mobicontrol.messagebus.MessageReceiver;
import net.quaritor.mobicontrol.datacollection.CollectionException;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.CollectionRequest;
import net.quaritor.mobicontrol.schedule.ScheduleListener;

/**
 * This interface represents API for managing collection of traffic stats.
 */
public interface TrafficCollector extends MessageReceiver {

    void start(CollectionRequest request, ScheduleListener listener);

    void stop();

    CollectedData collect(CollectionRequest request) throws CollectionException;

    @Override
    void receive(Message message) throws MessageException;
}
