/*
 * Configuration side of the block checker: the manager sets the enabled flag and the blocked and
 * allowed names, and isBlocked itself comes from ApplicationBlockChecker.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import java.util.Collection;

/**
 * The block checker the polling task asks, filled by the manager.
 */
public interface ManualBlacklistHandler extends ApplicationBlockChecker {
    void setEnabled(boolean enabled);

    void setBlacklist(Collection<String> blacklist);

    void setAllowedLockdownActivities(Collection<String> activities);
}
