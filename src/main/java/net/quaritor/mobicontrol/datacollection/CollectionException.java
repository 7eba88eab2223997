/*
 * A checked exception for failed data collection, built from a message and a cause.
 */
package net.quaritor.mobicontrol.datacollection;

public class CollectionException extends Exception {
    public CollectionException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
