/*
 * Contract that turns a code and raw bytes into a message object; the dispatcher uses it only for
 * codes that also have a handler.
 */
package net.quaritor.comm.provider;

import net.quaritor.comm.CommMessage;

/**
 * Makes the message object of a type from what the server sent.
 */
public interface MessageProvider {
    CommMessage read(int type, byte[] payload);
}
