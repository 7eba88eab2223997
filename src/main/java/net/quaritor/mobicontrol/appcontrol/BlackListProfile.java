/*
 * Immutable profile value that the blacklist storage classes read from and write to settings
 * storage. The component sets are kept as they are passed in. The getters hand out only fresh
 * copies, so a caller's change never reaches the profile, and a copy is made on every call.
 */
package net.quaritor.mobicontrol.appcontrol;

import java.util.HashSet;
import java.util.Set;

/**
 * A blacklist profile the management server pushed into settings: the components it blocks, the
 * ones it allows, and whether it is enabled and enforced by polling.
 */
public class BlackListProfile {
    private final String name;
    private final boolean enabled;
    private final boolean forcePolling;
    private final Set<String> blockedComponents;
    private final Set<String> allowedComponents;

    public BlackListProfile(final String name, final boolean enabled, final boolean forcePolling,
                            final Set<String> blockedComponents, final Set<String> allowedComponents) {
        this.name = name;
        this.enabled = enabled;
        this.forcePolling = forcePolling;
        this.blockedComponents = blockedComponents;
        this.allowedComponents = allowedComponents;
    }

    public String name() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isForcePolling() {
        return forcePolling;
    }

    /** A copy: callers may change it. */
    public Set<String> getBlockedComponents() {
        return new HashSet<>(blockedComponents);
    }

    /**
     * Also a fresh copy on each call, so reading it inside a loop makes one copy per pass.
     */
    public Set<String> getAllowedComponents() {
        return new HashSet<>(allowedComponents);
    }

    @Override
    public String toString() {
        // Prints the name, the flags and both sets, for example "BlackListProfile{Work,
        // enabled=true, forcePolling=false, blocked=[com.a], allowed=[]}".
        return "BlackListProfile{" + name + ", enabled=" + enabled + ", forcePolling=" + forcePolling
                + ", blocked=" + blockedComponents + ", allowed=" + allowedComponents + '}';
    }
}
