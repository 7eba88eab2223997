/*
 * An immutable value built only through the static factories: the destination picks the receiver
 * list, the action narrows annotated filters.
 */
package net.quaritor.mobicontrol.messagebus;

import android.os.Bundle;

/**
 * A message on the bus: a destination, an optional action and extras (never null).
 */
public final class Message {
    private final String destination;
    private final String action;
    private final Bundle extras;

    private Message(final String destination, final String action, final Bundle extras) {
        this.destination = destination;
        this.action = action;
        // A null extras argument becomes an empty Bundle, so receivers may read extras without a
        // null check.
        this.extras = extras == null ? new Bundle() : extras;
    }

    /**
     * With no action, only filters whose action is empty accept this message.
     */
    public static Message create(final String destination) {
        return new Message(destination, null, null);
    }

    public static Message create(final String destination, final String action) {
        return new Message(destination, action, null);
    }

    public static Message create(final String destination, final String action, final Bundle extras) {
        return new Message(destination, action, extras);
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

    /**
     * A null destination never matches, and the comparison is case-sensitive.
     */
    public boolean isSameDestination(final String other) {
        return destination != null && destination.equals(other);
    }

    @Override
    public String toString() {
        return "Message{destination=" + destination + ", action=" + action + ", extras=" + extras + '}';
    }
}
