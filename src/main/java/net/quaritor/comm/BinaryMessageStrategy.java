/*
 * Contract for the handler of one binary message type. An absent result sends no reply, and an
 * IOException makes the dispatcher log the payload as malformed.
 */
package net.quaritor.comm;

import com.google.common.base.Optional;

import java.io.IOException;

/**
 * Processes a binary message of the type it is registered for; the result, if any, is the reply.
 */
public interface BinaryMessageStrategy {
    Optional<CommMessage> process(CommMessage message) throws IOException;
}
