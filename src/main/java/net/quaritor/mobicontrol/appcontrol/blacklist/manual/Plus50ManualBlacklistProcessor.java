/*
 * Keeps device applications blocked or unblocked to match the enabled blacklist profiles. It works
 * through an ApplicationControlManager and records in storage every entry it has disabled. Bus
 * events drive the entry points: startup or a feature apply runs apply, a rollback runs rollback,
 * and an agent wipe runs wipe. A full pass first re-enables everything recorded and then disables
 * the whole computed set. An incremental pass compares the recorded list with the current enabled
 * blacklist and whitelist, then enables or disables only the difference. All public entry points
 * are synchronized on the instance, so the loaded profile list and the recorded blocked list are
 * changed by one caller at a time.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.ApplicationControlManager;
import net.quaritor.mobicontrol.appcontrol.ApplicationControlManagerException;
import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.functional.function.Filter;
import net.quaritor.mobicontrol.util.functional.collection.ListJoiner;

import org.jetbrains.annotations.NotNull;

@Managed
public class Plus50ManualBlacklistProcessor extends BaseManualBlacklistProcessor {

    /**
     * Performs the actual enable and disable calls; used only by changeApplicationState.
     */
    private final ApplicationControlManager appControlManager;

    @Inject
    public Plus50ManualBlacklistProcessor(@NotNull final Context context,
                                          @NotNull final ManualBlacklistStorage storageProvider,
                                          @NotNull final ApplicationControlManager ctrlManager,
                                          @NotNull final Logger logger) {
        super(context, storageProvider, logger);
        appControlManager = ctrlManager;
    }

    /**
     * With no profiles loaded (startup, rollback), re-enables everything recorded as blocked
     * before loading profiles, so entries from profiles that were dropped do not stay disabled;
     * the full enabled set is then disabled again. Otherwise only the profiles that changed are
     * applied or removed.
     */
    @Override
    @EventTriggers({
            @EventFilter("net.quaritor.mobicontrol.lifecycle.startup"),
            @EventFilter(value = "net.quaritor.mobicontrol.feature", action = "apply")
    })
    public synchronized void apply() {
        logger.info("[%s][apply] - begin", className);
        // An empty loaded list is how startup, wipe and rollback leave this object, so the next
        // apply after any of them takes the full path.
        if (getProfiles().isEmpty()) {
            initializeBlacklist();
            // Loading must come after initializeBlacklist and before applyAllEnabledProfiles,
            // because the blocked set is computed from the loaded profiles.
            getProfiles().addAll(getManagedProfileFromStorage());
            applyAllEnabledProfiles();
        } else {
            applyChangedProfiles();
        }
        logger.info("[%s][apply] - end", className);
    }

    @Override
    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.agentWipe"))
    public synchronized void wipe() {
        logger.info("[%s][wipe] - begin", className);
        // Clearing first means a later apply treats the state as fresh and reloads from storage.
        getProfiles().clear();
        initializeBlacklist();
        // Unlike rollback, the stored managed profiles are also reset, so the next apply finds
        // nothing to reload.
        resetManagedProfilesInStorage();
        logger.info("[%s][wipe] - end", className);
    }

    @Override
    @EventTriggers(@EventFilter(value = "net.quaritor.mobicontrol.feature", action = "rollback"))
    public synchronized void rollback() {
        logger.info("[%s][rollback] - begin", className);
        getProfiles().clear();
        // Stored profiles are kept, so the next apply reloads them and blocks their entries again.
        initializeBlacklist();
        logger.info("[%s][rollback] - end", className);
    }


    @Override
    public synchronized void applyProfile(final BlackListProfile profile) {
        logger.debug("[%s][applyProfile] - begin {%s}", className, profile.toString());
        // A profile with the same name is dropped first, so applying it twice replaces it rather
        // than adding a duplicate.
        removeProfileIfExists(profile.name());
        getProfiles().add(profile);
        settingsStorage.storeProfile(profile);
        // Runs the difference pass against the recorded list, so only entries whose state changes
        // are touched.
        applyNewlyAddedPoliciesOnly();
        logger.debug("[%s][applyProfile] - end {%s}", className, profile.toString());
    }

    @Override
    public synchronized void removeProfile(final String profileName) {
        logger.debug("[%s][removeProfile] - begin {%s}", className, profileName);
        // The difference pass runs only when removeProfileIfExists reports that something was
        // removed.
        if (removeProfileIfExists(profileName)) {
            applyNewlyAddedPoliciesOnly();
        }
        logger.debug("[%s][removeProfile] - end {%s}", className, profileName);
    }

    /**
     * Computed from the enabled profiles, not from the recorded blocked list. Synchronized like the
     * methods that change profiles.
     */
    @Override
    public synchronized boolean isPackageBlocked(final String packageName) {
        return getAllBlacklistToApply().contains(packageName);
    }

    @Override
    protected List<BlackListProfile> getManagedProfileFromStorage() {
        return settingsStorage.getProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(final BlackListProfile arg) {
                // Profiles marked for force polling are left out, so this processor neither loads
                // nor resets them.
                return !settingsStorage.isForcePolling(arg.name());
            }
        });
    }

    @Override
    protected void resetManagedProfilesInStorage() {
        settingsStorage.resetProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(final BlackListProfile arg) {
                return !settingsStorage.isForcePolling(arg.name());
            }
        });
    }

    /**
     * Hands each stored profile that is new or changed to applyProfile and each loaded profile no
     * longer stored to removeProfile.
     */
    private void applyChangedProfiles() {
        // Maps loaded profiles by name; anything still in the map after the storage loop has
        // vanished from storage. If two loaded profiles share a name, only the last one is kept.
        final Map<String, BlackListProfile> loaded = new HashMap<>();
        for (final BlackListProfile profile : getProfiles()) {
            loaded.put(profile.name(), profile);
        }
        for (final BlackListProfile profile : getManagedProfileFromStorage()) {
            final BlackListProfile previous = loaded.remove(profile.name());
            // A profile counts as changed when its enabled flag or either component set differs.
            // Example: only allowed components change from {a} to {a, b}, so it is reapplied.
            if (previous == null || previous.isEnabled() != profile.isEnabled()
                    || !previous.getBlockedComponents().equals(profile.getBlockedComponents())
                    || !previous.getAllowedComponents().equals(profile.getAllowedComponents())) {
                applyProfile(profile);
            }
        }
        // Profiles found in storage were taken out of the map above, so only removed ones reach
        // this loop. The calls re-enter synchronized methods on the same lock, which Java permits.
        for (final String profileName : loaded.keySet()) {
            removeProfile(profileName);
        }
    }

    private void initializeBlacklist() {
        // Re-enables every recorded entry; each success is also taken off the recorded list.
        changeApplicationState(getAppliedBlacklist(), true);
    }

    private void applyAllEnabledProfiles() {
        if (getManagedProfileFromStorage().isEmpty()) {
            logger.verbose("[%s][applyAllEnabledProfiles] >>> Empty list - nothing to apply!", className);
        } else {
            // Disables the full computed set and records each entry that succeeds.
            changeApplicationState(getAllBlacklistToApply(), false);
        }
    }

    /**
     * Only enable or disable newly added or modified policies, by doing exclusion from storage
     */
    private void applyNewlyAddedPoliciesOnly() {
        // Step one enables recorded entries that are no longer blacklisted.
        final Collection<String> fromStorage = getAppliedBlacklist();
        final Collection<String> itemsToEnable = findItemsToBeEnabled(fromStorage);
        changeApplicationState(itemsToEnable, true);

        // Entries just enabled are taken out of the local recorded list, so the disable step
        // compares against what stays blocked.
        for (final String packageName : itemsToEnable) {
            if (fromStorage.contains(packageName)) {
                fromStorage.remove(packageName);
            }
        }

        // Step two disables entries that should be blocked but are not recorded yet.
        final Collection<String> itemsToBlock = findItemsToDisable(fromStorage);
        changeApplicationState(itemsToBlock, false);
    }

    private Collection<String> getAppliedBlacklist() {
        final Collection<String> pkgs = settingsStorage.readBlockedActivities();
        logger.info("[%s][getAppliedBlacklist] Blocked pkgs: %s", className, ListJoiner.on(", ").join(pkgs));

        return pkgs;
    }

    protected List<String> getAllBlacklistToApply() {
        final List<String> blackList = doRetrieveAllBlacklistToApply();

        // Drops any plain entry that also appears with the .FORCEBLOCK ending, so the same thing
        // is not handled twice.
        removeItemsDuplicatedByForceBlock(blackList);
        logger.info("[%s][getAllBlacklistToApply] Sorted blacklist to apply %s",
                getClass().getSimpleName(), ListJoiner.on(" ").join(blackList));
        return blackList;
    }

    protected List<String> doRetrieveAllBlacklistToApply() {
        // The trailing flag is true here; the Samsung subclass overrides this method to pass
        // false.
        return ManualBlacklistUtil.calculateBlockingComponentsFromBlacklistAndWhitelist(getContext(),
                getAllEnabledBlacklist(), getAllEnabledWhitelist(), true);
    }

    private static void removeItemsDuplicatedByForceBlock(@NotNull final List<String> pkgs) {
        final List<String> duplicates = new ArrayList<>();
        for (final String pkg : pkgs) {
            // Example: "com.app.FORCEBLOCK" in the list causes a plain "com.app" entry to be
            // removed, while the FORCEBLOCK entry stays.
            if (pkg.contains(".FORCEBLOCK")) {
                duplicates.add(getStringWithoutForceBlockEnding(pkg));
            }
        }
        pkgs.removeAll(duplicates);
    }

    private static String getStringWithoutForceBlockEnding(@NotNull final String pkg) {
        // Cuts off the last eleven characters, the length of ".FORCEBLOCK".
        return pkg.substring(0, pkg.length() - ".FORCEBLOCK".length());
    }

    /**
     * Searches all components which formerly were blacklisted but are no longer considered as so.
     *
     * @param fromStorage - components of all applications which are read from preferences
     * @return collection of components which were previously disabled, but not anymore.
     */
    protected Collection<String> findItemsToBeEnabled(final Collection<String> fromStorage) {
        // Starts from a copy of the recorded list; whatever survives the removals below gets
        // re-enabled.
        final List<String> items = new ArrayList<>(fromStorage);
        // The whitelist removes entries from this set in place, leaving only what is still
        // blacklisted.
        Set<String> packages = getAllEnabledBlacklist();
        for (final String name : getAllEnabledWhitelist()) {
            // A whitelisted activity frees its package, or the package's .FORCEBLOCK form when the
            // plain package is not present. Any other whitelisted name frees only an exact match.
            if (ManualBlacklistUtil.isActivity(name)) {
                final String pkg = ManualBlacklistUtil.getPackageName(name);
                if (packages.contains(pkg)) {
                    packages.remove(pkg);
                } else if (packages.contains(pkg + ".FORCEBLOCK")) {
                    packages.remove(pkg + ".FORCEBLOCK");
                }
            } else {
                if (packages.contains(name)) {
                    packages.remove(name);
                }
            }
        }

        // Example: recorded [a, b] and still-blacklisted {a} leave [b] to be enabled.
        for (final String pkg : packages) {
            if (items.contains(pkg)) {
                items.remove(pkg);
            }
        }
        Collections.sort(items);
        return items;
    }

    private Collection<String> findItemsToDisable(final Collection<String> fromStorage) {
        // Example: to apply [a, c] and recorded [a] leave [c]. The result is sorted in descending
        // order before it is returned.
        final List<String> items = getAllBlacklistToApply();
        for (final String item : fromStorage) {
            if (items.contains(item)) {
                items.remove(item);
            }
        }
        Collections.sort(items, Collections.reverseOrder());
        return items;
    }

    private void changeApplicationState(final Collection<String> packageList, final boolean enabled) {
        logger.info("[%s][changeApplicationState] %s (%s)", className,
                enabled ? "enable" : "disable", ListJoiner.on(", ").join(packageList));
        // In both branches storage is updated only for items whose call succeeded. A failed item
        // keeps its earlier recorded state, so a later pass considers it again.
        if (enabled) {
            final Collection<String> reEnabled = new HashSet<>();
            for (final String item : packageList) {
                try {
                    appControlManager.enableApplicationLaunch(item);
                    reEnabled.add(item);
                } catch (ApplicationControlManagerException e) {
                    logger.error("[%s][changeApplicationState] Exception thrown while re-enabling[%s]", className, item, e);
                }
            }
            settingsStorage.removeBlockedActivities(reEnabled);
        } else {
            final Collection<String> disabled = new HashSet<>();
            for (final String item : packageList) {
                try {
                    appControlManager.disableApplicationLaunch(item);
                    disabled.add(item);
                } catch (ApplicationControlManagerException e) {
                    logger.error("[%s][changeApplicationState] Exception thrown while applying blacklist[%s]", className, item, e);
                }
            }
            settingsStorage.storeBlockedActivities(disabled);
        }
    }

    protected Set<String> getAllEnabledBlacklist() {
        final Set<String> items = new HashSet<>();
        for (final BlackListProfile profile : getProfiles()) {
            if (profile.isEnabled()) {
                items.addAll(profile.getBlockedComponents());
            }
        }

        // Both list getters merge components from enabled profiles only and pass them through
        // refineComponentNames. Disabled profiles add nothing, so a disabled profile's entries get
        // re-enabled.
        return ManualBlacklistUtil.refineComponentNames(items);
    }

    protected Set<String> getAllEnabledWhitelist() {
        final Set<String> items = new HashSet<>();
        for (final BlackListProfile profile : getProfiles()) {
            if (profile.isEnabled()) {
                items.addAll(profile.getAllowedComponents());
            }
        }

        return ManualBlacklistUtil.refineComponentNames(items);
    }
}
