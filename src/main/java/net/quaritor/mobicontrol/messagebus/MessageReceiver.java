/*
 * A handler for messages to one destination; throwing reports a failure.
 */
package net.quaritor.mobicontrol.messagebus;

public interface MessageReceiver {
    void receive(Message message) throws MessageException;
}
