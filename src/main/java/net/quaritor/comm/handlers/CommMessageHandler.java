/*
 * Contract for handlers keyed by message code. They take priority over binary strategies for the
 * same code, and an absent result sends no reply.
 */
package net.quaritor.comm.handlers;

import com.google.common.base.Optional;

import java.io.IOException;

import net.quaritor.comm.CommMessage;

/**
 * Handles a message of the type it is registered for; the result, if any, is the reply.
 */
public interface CommMessageHandler {
    Optional<CommMessage> handle(CommMessage message) throws IOException;
}
