/*
 * Capabilities a configuration can have; all() returns every constant.
 */
package net.quaritor.mobicontrol.agent;

import java.util.EnumSet;
import java.util.Set;

public enum Capability {
    NONE;

    public static Set<Capability> all() {
        return EnumSet.allOf(Capability.class);
    }
}
