/*
 * Timer-polling processor that keeps the inherited in-memory profile list in step with storage.
 * After each change it passes the union of every profile's blocked and allowed components to
 * ManualBlacklistManager, which starts or stops polling. All public entry points are synchronized
 * on the singleton, so event-bus triggers and direct profile calls run one at a time. Subclasses
 * narrow the storage selection and may replace getAllBlockedPackages.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.EventFilter;

import org.jetbrains.annotations.NotNull;

@Singleton
@Managed
public class TimerPollingManualBlacklistProcessor extends BaseManualBlacklistProcessor {
    private final ManualBlacklistManager manualBlacklistManager;

    @Inject
    public TimerPollingManualBlacklistProcessor(
            @NotNull final Context context,
            @NotNull final ManualBlacklistStorage settingsStorage,
            @NotNull final ManualBlacklistManager manualBlacklistManager,
            @NotNull final Logger logger) {
        super(context, settingsStorage, logger);
        this.manualBlacklistManager = manualBlacklistManager;
    }

    @Override
    @EventTriggers({
            @EventFilter("net.quaritor.mobicontrol.lifecycle.startup"),
            @EventFilter(value = "net.quaritor.mobicontrol.feature", action = "apply")
    })
    public synchronized void apply() {
        logger.debug("[%s][apply] - begin", className);

        // The list is cleared before reloading so repeated startup or apply events do not
        // duplicate profiles.
        getProfiles().clear();
        final List<BlackListProfile> managedProfiles = getManagedProfileFromStorage();
        // When storage holds nothing, the manager is not called, so polling started earlier is not
        // stopped here.
        if (managedProfiles.isEmpty()) {
            logger.warn("[%s][apply] >>> Empty list - nothing to apply!", className);
        } else {
            getProfiles().addAll(managedProfiles);

            manualBlacklistManager.applyBlacklistSettings(getAllBlockedPackages(), getAllAllowedPackages());
        }

        logger.debug("[%s][apply] - end", className);
    }

    @Override
    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.agentWipe"))
    public synchronized void wipe() {
        logger.debug("[%s][wipe] - begin", className);

        // An empty blocked set makes the manager stop polling; this happens before the stored
        // profiles are reset.
        manualBlacklistManager.applyBlacklistSettings(Collections.<String>emptySet(), Collections.<String>emptySet());
        getProfiles().clear();
        resetManagedProfilesInStorage();

        logger.debug("[%s][wipe] - end", className);
    }

    @Override
    @EventTriggers(@EventFilter(value = "net.quaritor.mobicontrol.feature", action = "rollback"))
    public synchronized void rollback() {
        logger.debug("[%s][rollback] - begin", className);

        // Polling stops the same way as in wipe, but storage is kept so the next apply event
        // restores the profiles.
        manualBlacklistManager.applyBlacklistSettings(Collections.<String>emptySet(), Collections.<String>emptySet());
        getProfiles().clear();

        logger.debug("[%s][rollback] - end", className);
    }

    @Override
    public synchronized void applyProfile(BlackListProfile profile) {
        logger.info("[%s][applyProfile] - begin {%s}", className, profile.toString());

        // Replacing by name keeps one copy per profile name.
        removeProfileIfExists(profile.name());
        getProfiles().add(profile);

        // The profile is stored before polling is reconfigured, so it is reloaded by the next
        // apply.
        settingsStorage.storeProfile(profile);
        manualBlacklistManager.applyBlacklistSettings(getAllBlockedPackages(), getAllAllowedPackages());

        logger.info("[%s][applyProfile] - end", className);
    }

    @Override
    public synchronized void removeProfile(String profileName) {
        logger.info("[%s][removeProfile] - begin {%s}", className, profileName);

        removeProfileIfExists(profileName);
        // Removing the last profile leaves an empty blocked set, which makes the manager stop
        // polling.
        manualBlacklistManager.applyBlacklistSettings(getAllBlockedPackages(), getAllAllowedPackages());

        logger.info("[%s][removeProfile] - end", className);
    }

    @Override
    protected List<BlackListProfile> getManagedProfileFromStorage() {
        // Subclasses override this pair with a filter to pick their share of stored profiles; both
        // methods must use the same filter so wipe resets exactly what apply loads.
        return settingsStorage.getProfiles(null);
    }

    @Override
    protected void resetManagedProfilesInStorage() {
        settingsStorage.resetProfiles(null);
    }

    /**
     * Unlike the Samsung soft processor, no isEnabled check is made, so every profile in the list
     * contributes.
     */
    private Collection<String> getAllAllowedPackages() {
        final Set<String> allowedComponents = new HashSet<String>();
        for (final BlackListProfile profile : getProfiles()) {
            allowedComponents.addAll(profile.getAllowedComponents());
        }
        return allowedComponents;
    }

    /**
     * Gets all the blocked packages.
     *
     * @return a collection of package-names.
     */
    protected Collection<String> getAllBlockedPackages() {
        // A HashSet union, so a component blocked by two profiles is passed once; subclasses
        // override this to rewrite entries.
        final Collection<String> blockedComponents = new HashSet<String>();
        for (final BlackListProfile profile : getProfiles()) {
            blockedComponents.addAll(profile.getBlockedComponents());
        }
        return blockedComponents;
    }
}
