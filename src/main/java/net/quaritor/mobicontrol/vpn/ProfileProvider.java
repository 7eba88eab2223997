/*
 * Contract every VPN back-end implements; false from setProfile means not applied, and
 * VpnProfileManager checks isSupported before setting and before clean-up.
 */
package net.quaritor.mobicontrol.vpn;

import java.util.Collection;

import net.quaritor.mobicontrol.configuration.ConfigurationException;

/**
 * A VPN back-end, keyed in the injector's map by its (client, profile type) pair. Profiles are
 * applied per container (0: the device).
 */
public interface ProfileProvider {
    boolean setProfile(int containerId, VpnProfile profile) throws ConfigurationException;

    void deleteProfile(int containerId, String profileName);

    Collection<String> getProfileNames(int containerId);

    boolean isSupported(int containerId);
}
