/*
 * Builds reflective providers, each of which constructs a chosen CommMessage subclass for every
 * incoming message.
 */
package net.quaritor.comm.provider;

import net.quaritor.comm.CommMessage;

public final class MessageProviderFactory {
    private MessageProviderFactory() {
    }

    /** A provider making messages of the class, through its (int type, byte[] payload) constructor. */
    public static MessageProvider create(final Class<? extends CommMessage> messageClass) {
        return new MessageProvider() {
            @Override
            public CommMessage read(final int type, final byte[] payload) {
                try {
                    // The constructor is looked up on every read and must be public with exactly
                    // (int, byte[]). A missing or failing constructor surfaces as
                    // IllegalStateException, which the dispatcher does not catch.
                    return messageClass.getConstructor(int.class, byte[].class).newInstance(type, payload);
                } catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot make a " + messageClass.getName(), e);
                }
            }
        };
    }
}
