/*
 * Single entry point for the blacklist settings: all blocked packages and all allowed components
 * are passed together on every call.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import java.util.Collection;

/**
 * Enforces the blocked and allowed components it is given; empty blocked components stop it.
 */
public interface ManualBlacklistManager {
    void applyBlacklistSettings(Collection<String> allBlockedPackages, Collection<String> allowedComponents);
}
