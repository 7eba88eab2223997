/*
 * Shared test helpers: application subclasses that select a device profile by returning a string
 * of three space-separated tokens, and static helpers that start the agent and record bus traffic.
 */
package net.quaritor.mobicontrol;

import com.google.inject.Injector;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;

/** Device profiles for the agent's tests, and a receiver that records what the bus delivers. */
public final class AgentTestSupport {
    private AgentTestSupport() {
    }

    public static class Generic extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GENERIC GENERIC 30";
        }
    }

    public static class SamsungMdm3 extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "SAMSUNG SAMSUNG_MDM3 17";
        }
    }

    public static class SamsungMdm55 extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "SAMSUNG SAMSUNG_MDM55 23";
        }
    }

    /** The injector once the start-up posts have been delivered. */
    public static Injector startedInjector() {
        // Draining the looper after getInjector ensures the lifecycle posts have reached their
        // listeners before the caller uses the injector.
        final Injector injector = BaseApplication.getInjector();
        AgentStart.idle();
        return injector;
    }

    /**
     * Every destination feeds one list, in delivery order; with no destinations the list stays
     * empty.
     */
    public static List<Message> record(final String... destinations) {
        final List<Message> received = new ArrayList<>();
        final MessageBus bus = BaseApplication.getInjector().getInstance(MessageBus.class);
        for (final String destination : destinations) {
            bus.registerListener(destination, received::add);
        }
        return received;
    }
}
