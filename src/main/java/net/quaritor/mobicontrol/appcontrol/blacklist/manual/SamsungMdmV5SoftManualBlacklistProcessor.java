/*
 * Enforces manual blacklist profiles through the Samsung ApplicationPolicy prevent-start blacklist
 * instead of a polling task. The in-memory profile list from getProfiles() is filled from stored
 * profiles flagged as soft blocking. Every change through apply, applyProfile or removeProfile
 * rebuilds the whole device list in two steps: it clears the list, then adds the package names of
 * the enabled profiles' blocked components, resolved against their allowed components. Wipe and
 * rollback both clear the device list and the in-memory profiles, and only wipe also resets the
 * stored soft-blocking profiles.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.app.enterprise.ApplicationPolicy;
import android.content.Context;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.util.functional.collection.ListJoiner;
import net.quaritor.mobicontrol.util.functional.function.Filter;

import org.jetbrains.annotations.NotNull;

@Managed
public class SamsungMdmV5SoftManualBlacklistProcessor extends BaseManualBlacklistProcessor {
    /**
     * The device policy whose prevent-start blacklist this class rewrites; every rebuild starts by
     * clearing that whole list.
     */
    private final ApplicationPolicy applicationPolicy;

    @Inject
    public SamsungMdmV5SoftManualBlacklistProcessor(
            @NotNull ApplicationPolicy applicationPolicy,
            @NotNull Context context,
            @NotNull ManualBlacklistStorage storage,
            @NotNull Logger logger) {
        super(context, storage, logger);
        this.applicationPolicy = applicationPolicy;
    }

    @Override
    @EventTriggers({
            @EventFilter("net.quaritor.mobicontrol.lifecycle.startup"),
            @EventFilter(value = "net.quaritor.mobicontrol.feature", action = "apply")
    })
    public void apply() {
        logger.debug("[%s][apply] - begin", className);

        // Clearing first makes repeated startup or apply events reload from storage rather than
        // append duplicate profiles.
        getProfiles().clear();
        final List<BlackListProfile> managedProfiles = getManagedProfileFromStorage();
        // With no soft-blocking profiles stored, the device list is not touched here, so entries
        // applied earlier stay in place until wipe or rollback.
        if (managedProfiles.isEmpty()) {
            logger.warn("[%s][apply] >>> Empty list - nothing to apply!", className);
        } else {
            getProfiles().addAll(managedProfiles);
            applyBlacklistSettings();
        }

        logger.debug("[%s][apply] - end", className);
    }

    @Override
    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.agentWipe"))
    public void wipe() {
        logger.debug("[%s][wipe] - begin", className);

        // The device list is cleared before the in-memory profiles are dropped, and
        // resetManagedProfilesInStorage then removes only the soft-blocking profiles from storage.
        clearBlacklistSettings();
        getProfiles().clear();
        resetManagedProfilesInStorage();

        logger.debug("[%s][wipe] - end", className);
    }

    @Override
    @EventTriggers(@EventFilter(value = "net.quaritor.mobicontrol.feature", action = "rollback"))
    public void rollback() {
        logger.debug("[%s][rollback] - begin", className);

        // Unlike wipe, storage is kept, so a later apply event restores the same profiles.
        clearBlacklistSettings();
        getProfiles().clear();

        logger.debug("[%s][rollback] - end", className);
    }

    @Override
    public void applyProfile(BlackListProfile profile) {
        logger.info("[%s][applyProfile] - begin {%s}", className, profile.toString());

        // Removing by name first keeps names unique: applying profile "A" twice replaces the old
        // copy instead of holding two.
        removeProfileIfExists(profile.name());
        getProfiles().add(profile);

        // The profile is stored before the device list is rebuilt, so it is kept for the next
        // apply even if the policy call throws SecurityException.
        settingsStorage.storeProfile(profile);
        applyBlacklistSettings();

        logger.info("[%s][applyProfile] - end", className);
    }

    @Override
    public void removeProfile(String profileName) {
        logger.info("[%s][removeProfile] - begin {%s}", className, profileName);

        // The rebuild drops this profile's packages unless another enabled profile still blocks
        // them.
        removeProfileIfExists(profileName);
        applyBlacklistSettings();

        logger.info("[%s][removeProfile] - end", className);
    }

    @Override
    protected List<BlackListProfile> getManagedProfileFromStorage() {
        return settingsStorage.getProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(final BlackListProfile profile) {
                // A stored profile belongs to this processor only when it is marked soft blocking;
                // the same predicate in resetManagedProfilesInStorage makes wipe reset exactly the
                // profiles apply loads.
                return settingsStorage.isSamsungSoftBlocking(profile.name());
            }
        });
    }

    @Override
    protected void resetManagedProfilesInStorage() {
        settingsStorage.resetProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(BlackListProfile profile) {
                return settingsStorage.isSamsungSoftBlocking(profile.name());
            }
        });
    }

    private void applyBlacklistSettings() {
        // Clearing and adding share one try block; if the add throws SecurityException after the
        // clear succeeded, the device keeps an empty blacklist and the error is only logged.
        try {
            applicationPolicy.clearPreventStartBlackList();
            applicationPolicy.addPackagesToPreventStartBlackList(getPackagesToBeBlocked());
        } catch (SecurityException e) {
            logger.error(e, "[%s][applyBlacklistSettings] Security Exception", className);
        }
    }

    private void clearBlacklistSettings() {
        try {
            applicationPolicy.clearPreventStartBlackList();
        } catch (SecurityException e) {
            logger.error(e, "[%s][clearBlacklistSettings] Security Exception", className);
        }
    }

    private List<String> getPackagesToBeBlocked() {
        // Blocked and allowed component sets are resolved through ManualBlacklistUtil, and the
        // resulting components are then reduced to package names.
        List<String> result = refinePackageNamesFromComponents(ManualBlacklistUtil.calculateBlockingComponentsFromBlacklistAndWhitelist(getContext(),
                getAllBlockedPackages(), getAllAllowedPackages(), true));
        logger.debug("[%s][getPackagesToBeBlocked] Sorted blacklist to apply %s", getClass().getSimpleName(), ListJoiner.on(" ").join(result));
        return result;
    }

    /**
     * The HashSet collapses duplicates: two components with the same getPackageName result give
     * one entry, and the list order is unspecified.
     */
    private static List<String> refinePackageNamesFromComponents(final List<String> components) {
        final Set<String> packageNamesSet = new HashSet<String>();
        for (final String pkg : components) {
            packageNamesSet.add(ManualBlacklistUtil.getPackageName(pkg));
        }
        return new ArrayList<String>(packageNamesSet);
    }

    /**
     * Only enabled profiles count, the same rule as getAllBlockedPackages, so a disabled profile
     * neither blocks nor allows anything.
     */
    private Set<String> getAllAllowedPackages() {
        final Set<String> allowedComponents = new HashSet<String>();
        for (final BlackListProfile profile : getProfiles()) {
            if (profile.isEnabled()) {
                allowedComponents.addAll(profile.getAllowedComponents());
            }
        }
        return allowedComponents;
    }

    protected Set<String> getAllBlockedPackages() {
        final Set<String> blockedComponents = new HashSet<String>();
        for (final BlackListProfile profile : getProfiles()) {
            if (profile.isEnabled()) {
                blockedComponents.addAll(profile.getBlockedComponents());
            }
        }
        return blockedComponents;
    }
}
