/*
 * Reads every stored profile through VpnSettingsStorage, collects the readable ones and hands the
 * whole list to VpnProfileManager in one call.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.configuration.ConfigurationProcessor;

/**
 * Applies the VPN profiles in the settings; a profile that cannot be read is reported and left out.
 */
public class VpnProcessor implements ConfigurationProcessor {
    private final VpnSettingsStorage storage;
    private final VpnProfileManager profileManager;

    @Inject
    public VpnProcessor(final VpnSettingsStorage storage, final VpnProfileManager profileManager) {
        this.storage = storage;
        this.profileManager = profileManager;
    }

    @Override
    public void apply() {
        final List<VpnProfile> profiles = new ArrayList<>();
        for (final int index : storage.getProfileIndexes()) {
            try {
                profiles.add(storage.readProfile(index));
            } catch (final ConfigurationException | IllegalStateException e) {
                profileManager.report(e instanceof ConfigurationException ? (ConfigurationException) e
                        : new ConfigurationException("vpn", e.getMessage(), e));
            }
        }
        // Runs even when no profile could be read; with an empty list every profile the providers
        // hold in container 0 is removed.
        profileManager.applyProfiles(profiles);
    }
}
