/*
 * Timer-polling processor limited to stored profiles flagged for forced polling. It inherits
 * apply, wipe, rollback and the manager calls, and overrides only the storage filter and the union
 * of blocked components. That union rewrites the settings package entry before polling uses it.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.functional.function.Filter;

import org.jetbrains.annotations.NotNull;

/**
 * Blacklisting processor which supports only {@link BlackListProfile#isForcePolling()} profiles.
 */
public class TimerPollingForcedManualBlacklistProcessor extends TimerPollingManualBlacklistProcessor {

    @Inject
    public TimerPollingForcedManualBlacklistProcessor(
            @NotNull final Context context,
            @NotNull final ManualBlacklistStorage settingsStorage,
            @NotNull final ManualBlacklistManager manualBlacklistManager,
            @NotNull final Logger logger) {
        super(context, settingsStorage, manualBlacklistManager, logger);
    }

    @Override
    protected List<BlackListProfile> getManagedProfileFromStorage() {
        return settingsStorage.getProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(BlackListProfile profile) {
                // The same predicate is used in resetManagedProfilesInStorage so that wipe resets
                // exactly the profiles apply loads.
                return settingsStorage.isForcePolling(profile.name());
            }
        });
    }

    @Override
    protected void resetManagedProfilesInStorage() {
        settingsStorage.resetProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(BlackListProfile profile) {
                return settingsStorage.isForcePolling(profile.name());
            }
        });
    }

    /**
     * Gets all the blocked components; for {@link BlackListProfile#isForcePolling()} profiles
     * the settings package is replaced by its main activity.
     *
     * @return a collection of blocked components.
     */
    @Override
    protected Collection<String> getAllBlockedPackages() {
        // Unlike the parent union, each profile is checked here, because applyProfile can add any
        // profile to the in-memory list, not just those the storage filter selects.
        final Collection<String> blockedComponents = new HashSet<String>();
        for (final BlackListProfile profile : getProfiles()) {
            final Set<String> components = profile.getBlockedComponents();
            // Only an exact "com.android.settings" entry triggers the replacement, and only for a
            // profile whose own isForcePolling() is true.
            if (profile.isForcePolling() && components.contains("com.android.settings")) {
                ManualBlacklistUtil.replacePackageToMainActivity(getContext(), components, "com.android.settings", false);
            }
            // The components set is read after the possible replacement, so the rewritten entry is
            // the one added to the union.
            blockedComponents.addAll(components);
        }
        return blockedComponents;
    }
}
