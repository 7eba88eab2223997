/*
 * Samsung MDM 5 variant of the Plus50 processor. It changes how the blocked set is computed and
 * which stored profiles it manages, and everything else is inherited. It passes false instead of
 * true to the component calculation. The whitelist no longer frees .FORCEBLOCK entries. Profiles
 * marked for Samsung soft blocking are left out, as well as those marked for force polling.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.appcontrol.ApplicationControlManager;
import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.functional.function.Filter;

import org.jetbrains.annotations.NotNull;

@Singleton
public class SamsungMdmV5ManualBlacklistProcessor extends Plus50ManualBlacklistProcessor {
    @Inject
    public SamsungMdmV5ManualBlacklistProcessor(@NotNull final Context context,
                                                @NotNull final ManualBlacklistStorage storageProvider,
                                                @NotNull final ApplicationControlManager ctrlManager,
                                                @NotNull final Logger logger) {
        super(context, storageProvider, ctrlManager, logger);
    }

    @Override
    protected List<String> doRetrieveAllBlacklistToApply() {
        // Differs from the parent only in the trailing flag, which is false here.
        return ManualBlacklistUtil.calculateBlockingComponentsFromBlacklistAndWhitelist(getContext(),
                getAllEnabledBlacklist(), getAllEnabledWhitelist(), false);
    }

    /**
     * Searches all components which were formerly blacklisted but are no
     * longer considered as so.
     *
     * @param fromStorage - components of all applications which are read from preferences
     * @return collection of components which were previously disabled, but not anymore.
     */
    @Override
    protected Collection<String> findItemsToBeEnabled(final Collection<String> fromStorage) {
        final List<String> items = new ArrayList<>(fromStorage);
        Set<String> packages = getAllEnabledBlacklist();
        for (final String name : getAllEnabledWhitelist()) {
            // Unlike the parent, a whitelisted activity frees only its plain package; a
            // package.FORCEBLOCK entry stays blacklisted and is not re-enabled.
            if (ManualBlacklistUtil.isActivity(name)) {
                final String pkg = ManualBlacklistUtil.getPackageName(name);
                if (packages.contains(pkg)) {
                    packages.remove(pkg);
                }
            } else {
                if (packages.contains(name)) {
                    packages.remove(name);
                }
            }
        }

        // Recorded entries still blacklisted are dropped; the rest are returned in ascending order
        // for re-enabling.
        for (final String pkg : packages) {
            if (items.contains(pkg)) {
                items.remove(pkg);
            }
        }
        Collections.sort(items);
        return items;
    }

    @Override
    protected List<BlackListProfile> getManagedProfileFromStorage() {
        return settingsStorage.getProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(final BlackListProfile arg) {
                // A profile is managed here only if it is neither soft-blocking nor force-polling,
                // so the processors bound for those modes can take them.
                return !settingsStorage.isSamsungSoftBlocking(arg.name()) && !settingsStorage.isForcePolling(arg.name());
            }
        });
    }

    @Override
    protected void resetManagedProfilesInStorage() {
        settingsStorage.resetProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(final BlackListProfile arg) {
                return !settingsStorage.isSamsungSoftBlocking(arg.name()) && !settingsStorage.isForcePolling(arg.name());
            }
        });
    }
}
