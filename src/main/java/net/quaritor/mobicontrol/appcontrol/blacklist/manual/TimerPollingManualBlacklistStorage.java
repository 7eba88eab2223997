/*
 * Manual-blacklist storage for timer polling that keeps profiles through
 * BaseManualBlacklistStorage but keeps no blocked-activity list: stores and removals are ignored
 * and reads yield nothing.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import java.util.Collection;
import java.util.Collections;

import javax.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * The timer-polling storage for manual blacklisting.
 */
public class TimerPollingManualBlacklistStorage extends BaseManualBlacklistStorage {
    @Inject
    public TimerPollingManualBlacklistStorage(SettingsStorage settingsStorage) {
        super(settingsStorage);
    }

    @Override
    public void storeBlockedActivities(final Collection<String> activities) {
        // Do nothing.
    }

    @Override
    public void removeBlockedActivities(final Collection<String> activities) {
        // Do nothing.
    }

    @Override
    public Collection<String> readBlockedActivities() {
        // Collections.emptyList is immutable, so callers must not add to the result.
        return Collections.emptyList();
    }
}
