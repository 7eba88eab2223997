/*
 * Pushes each profile to the ProfileProvider bound under its binding key, then prunes from every
 * distinct provider the names not in the sent list. Failures at any step become a
 * ConfigurationException, which report logs and sends to the server as a device error message.
 * Subclasses can change the target container and read the provider map through the protected
 * hooks. VpnProcessor calls applyProfiles and report.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.device.security.DeviceCredentialManager;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.policy.PolicyManager;
import net.quaritor.mobicontrol.storage.SettingsReadWriteService;

/**
 * Applies the VPN profiles the server sent: each goes to the provider bound for its (client,
 * profile type) key, in its container; a profile a provider holds that is no longer sent is
 * removed. A profile that fails is reported to the server and the others go on.
 */
public class VpnProfileManager {
    private final Map<VpnBindingKey, ProfileProvider> profileProviders;
    private final MessageBus messageBus;
    private final Logger logger;

    @Inject
    public VpnProfileManager(final Map<VpnBindingKey, ProfileProvider> profileProviders, final MessageBus messageBus,
                             final VpnCertificateManager certManager, final VpnDispatchService dispatchService,
                             final AdminContext adminContext, final PolicyManager policyManager,
                             final DeviceCredentialManager deviceCredentialManager,
                             final SettingsReadWriteService settingsReadWriteService, final Logger logger) {
        this.profileProviders = profileProviders;
        this.messageBus = messageBus;
        this.logger = logger;
    }

    protected Map<VpnBindingKey, ProfileProvider> getProfileProviders() {
        return profileProviders;
    }

    /** The container the profile is applied in; 0 is the device. */
    protected int getContainerId(final VpnProfile profile) {
        // Base rule: every profile goes to container 0; a subclass returning another id changes
        // only where profiles are set, not the clean-up.
        return 0;
    }

    protected Collection<String> getProfileNames(final Collection<VpnProfile> profiles) {
        // Insertion order is kept and duplicates collapse; for example profiles A, B, A give the
        // names A, B.
        final Set<String> names = new LinkedHashSet<>();
        for (final VpnProfile profile : profiles) {
            names.add(profile.getName());
        }
        return names;
    }

    protected void applyProfiles(final Collection<VpnProfile> profiles) {
        for (final VpnProfile profile : profiles) {
            try {
                apply(profile);
            } catch (final ConfigurationException e) {
                // One failed profile does not stop the loop; the next profile is still applied.
                report(e);
            }
        }
        // Profiles that failed stay in this set, so a copy a provider already holds under that
        // name is not deleted.
        final Collection<String> names = getProfileNames(profiles);
        // Copying into a LinkedHashSet visits a provider bound under several keys only once, so it
        // is not asked to delete the same name twice.
        for (final ProfileProvider provider : new LinkedHashSet<>(profileProviders.values())) {
            if (!provider.isSupported(0)) {
                continue;
            }
            // Each provider's names are compared against all sent names, not only those sent for
            // that provider's key.
            for (final String name : provider.getProfileNames(0)) {
                if (!names.contains(name)) {
                    logger.info("[VpnProfileManager][applyProfiles] - removing %s", name);
                    provider.deleteProfile(0, name);
                }
            }
        }
    }

    private void apply(final VpnProfile profile) throws ConfigurationException {
        final ProfileProvider provider = profileProviders.get(profile.getBindingKey());
        if (provider == null) {
            throw new ConfigurationException("vpn", "No VPN provider for " + profile);
        }
        final int containerId = getContainerId(profile);
        if (!provider.isSupported(containerId)) {
            throw new ConfigurationException("vpn", "The VPN client of " + profile + " is not available in container " + containerId);
        }
        if (!provider.setProfile(containerId, profile)) {
            throw new ConfigurationException("vpn", "VPN profile " + profile.getName() + " was not applied");
        }
        logger.info("[VpnProfileManager][apply] - %s applied in container %d", profile, containerId);
    }

    void report(final ConfigurationException e) {
        logger.error(e, "[VpnProfileManager][report] - %s", e.getMessage());
        // The message text goes to the server as an ERROR level DEVICE_ERROR event; the exception
        // itself reaches only the log.
        messageBus.sendMessage(DsMessage.make(e.getMessage(), EventType.DEVICE_ERROR, MessageLevel.ERROR));
    }
}
