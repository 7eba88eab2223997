package net.quaritor.mobicontrol.vpn;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.admin.AdminContext;
import net.quaritor.mobicontrol.annotation.VisibleForTesting;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.util.functional.collection.ListOptional;
import net.quaritor.mobicontrol.util.functional.function.Filter;
import net.quaritor.mobicontrol.device.security.DeviceCredentialManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.policy.PolicyManager;
import net.quaritor.mobicontrol.storage.SettingsReadWriteService;
import net.quaritor.mobicontrol.knox.container.KnoxContainer;
import net.quaritor.mobicontrol.knox.container.KnoxContainerStorage;
import net.quaritor.mobicontrol.vpn.netmotion.model.NetMotionHostResolver;

import org.jetbrains.annotations.NotNull;

/**
 * Adds Knox container handling on top of the base manager. After profiles are applied, each
 * container's provider profiles that were not among them are deleted.
 */
public class KnoxVpnProfileManager extends VpnProfileManager {
    private final KnoxContainerStorage knoxContainerStorage;

    private final NetMotionHostResolver hostResolver;

    @Inject
    public KnoxVpnProfileManager(@NotNull final Map<VpnBindingKey, ProfileProvider> profileProviders,
                                 @NotNull final MessageBus messageBus,
                                 @NotNull final VpnCertificateManager certManager,
                                 @NotNull final VpnDispatchService samsungDispatchService,
                                 @NotNull final AdminContext adminContext,
                                 @NotNull final PolicyManager samsungPolicyManager,
                                 @NotNull final DeviceCredentialManager deviceCredentialManager,
                                 @NotNull final SettingsReadWriteService settingsReadWriteService,
                                 @NotNull final KnoxContainerStorage knoxContainerStorage,
                                 @NotNull final NetMotionHostResolver hostResolver,
                                 @NotNull final Logger logger) {
        super(profileProviders, messageBus, certManager, samsungDispatchService, adminContext, samsungPolicyManager,
                deviceCredentialManager, settingsReadWriteService, logger);
        this.knoxContainerStorage = knoxContainerStorage;
        this.hostResolver = hostResolver;
    }

    // Native id of the Knox container the profile targets, or 0 when there is none.
    @Override
    protected int getContainerId(final VpnProfile profile) {
        final VpnConfigBase configBase = profile.getClientSettings();
        if (configBase instanceof KnoxVpnConfig) {
            final KnoxVpnConfig knoxVpnConfig = (KnoxVpnConfig) configBase;
            // Containers are matched by backend id. A config whose container is no longer stored
            // yields 0, the same as a non-Knox config.
            final Optional<KnoxContainer> container = knoxContainerStorage.findContainer(new KnoxContainerStorage.BackendIdMatcher(knoxVpnConfig.getContainerBackendId()));
            return container.isPresent() ? container.get().getNativeId() : 0;
        }

        return 0;
    }

    @Override
    protected void applyProfiles(final Collection<VpnProfile> profiles) {
        // The container pass uses only the names of this collection. With an empty collection,
        // every container profile is deleted.
        super.applyProfiles(profiles);
        syncContainerProfiles(profiles);
    }

    /**
     * For each stored container, every provider that supports it is checked. With no stored
     * containers, nothing is deleted.
     */
    private void syncContainerProfiles(final Collection<VpnProfile> profiles) {
        final Collection<String> profileNames = getProfileNames(profiles);
        for (final Integer containerId : getContainerIds()) {
            for (final ProfileProvider provider : getProfileProviders().values()) {
                if (!provider.isSupported(containerId)) {
                    continue;
                }

                deleteUnlistedProfiles(profileNames, provider, containerId);
            }
        }
    }

    // Has the provider delete every container profile not among the given names.
    private void deleteUnlistedProfiles(final Collection<String> profileNames, final ProfileProvider provider, final Integer containerId) {
        // The provider's profile names are matched against the applied names as they are.
        for (final String profileName : provider.getProfileNames(containerId)) {
            if (profileNames.contains(profileName)) {
                continue;
            }

            provider.deleteProfile(containerId, profileName);
        }
    }

    /**
     * Native ids in storage order. Two containers with the same native id give two entries.
     */
    private List<Integer> getContainerIds() {
        final List<Integer> containerIds = new ArrayList<Integer>();
        for (final KnoxContainer container : knoxContainerStorage.getContainers()) {
            containerIds.add(container.getNativeId());
        }

        return containerIds;
    }

    @VisibleForTesting
    Collection<String> resolveHosts(final Collection<String> hosts) {
        return ListOptional.of(hosts).map(new Filter<String, String>() {
            @Override
            public String filter(final String host) {
                return resolveHost(host);
            }

            public String resolveHost(final String host) {
                return hostResolver.resolve(host).getHost();
            }
        }).toList();
    }
}
