package net.quaritor.mobicontrol.messagebus;

import android.os.Bundle;

/**
 * A message on the bus: a destination, an optional action and extras (never null).
 */
public final class Message2 {
    private final String destination;
    private final String action;
    private final Bundle extras;

    private Message2(final String destination, final String action, final Bundle extras) {
        this.destination = destination;
        this.action = action;
        this.extras = extras == null ? new Bundle() : extras;
    }

    public static Message2 create(final String destination) {
        return new Message2(destination, null, null);
    }

    public static Message2 create(final String destination, final String action) {
        return new Message2(destination, action, null);
    }

    public static Message2 create(final String destination, final String action, final Bundle extras) {
        return new Message2(destination, action, extras);
    }

    public String getDestination() {
        return destination;
    }

    public String getAction() {
        return action;
    }

    public Bundle getExtras() {
        return extras;
    }

    public boolean isSameDestination(final String other) {
        return destination != null && destination.equals(other);
    }

    @Override
    public String toString() {
        return "Message2{destination=" + destination + ", action=" + action + ", extras=" + extras + '}';
    }
}
