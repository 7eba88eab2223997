/*
 * Timer-polling processor that takes only stored profiles which are not Samsung soft blocking and
 * are flagged for forced polling. All enforcement is inherited, and only the storage selection
 * differs. Its profiles never overlap those of the soft-blocking processor, which takes exactly
 * the soft-blocking ones.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;

import com.google.inject.Inject;

import java.util.List;

import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.functional.function.Filter;

import org.jetbrains.annotations.NotNull;

public class SamsungMdmV5TimerPollingManualBlacklistProcessor extends TimerPollingManualBlacklistProcessor {

    @Inject
    public SamsungMdmV5TimerPollingManualBlacklistProcessor(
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
                // Soft blocking excludes a profile even when force polling is set too; the
                // identical predicate below keeps wipe resetting exactly what apply loads.
                return !settingsStorage.isSamsungSoftBlocking(profile.name()) && settingsStorage.isForcePolling(profile.name());
            }
        });
    }

    @Override
    protected void resetManagedProfilesInStorage() {
        settingsStorage.resetProfiles(new Filter<Boolean, BlackListProfile>() {
            @Override
            public Boolean filter(BlackListProfile profile) {
                return !settingsStorage.isSamsungSoftBlocking(profile.name()) && settingsStorage.isForcePolling(profile.name());
            }
        });
    }
}
