/*
 * An enum set built from one required capability plus any others, which answers membership
 * questions.
 */
package net.quaritor.mobicontrol.agent;

import java.util.EnumSet;
import java.util.Set;

/**
 * The capabilities a configuration has: the first one together with the rest.
 */
public final class CapabilitySet {
    private final Set<Capability> capabilities;

    /**
     * The required first capability keeps the set from ever being empty. The rest must be
     * non-null, and a repeat of first is simply absorbed.
     */
    public CapabilitySet(final Capability first, final Set<Capability> rest) {
        capabilities = EnumSet.of(first);
        capabilities.addAll(rest);
    }

    public boolean contains(final Capability capability) {
        return capabilities.contains(capability);
    }

    @Override
    public String toString() {
        return capabilities.toString();
    }
}
