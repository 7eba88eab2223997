/*
 * Holds the enabled flag, the blacklist and the allowed set as replaceable snapshots and answers
 * isBlocked from them; each list setter builds a new set and swaps it in, so a check always reads
 * one whole set.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.ComponentName;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * While enabled, a component is blocked when its package or the component itself is blacklisted
 * (a ".FORCEBLOCK" entry counts for its package), unless it is an allowed lock-down activity.
 */
public class ManualBlacklistChecker implements ManualBlacklistHandler {
    private volatile boolean enabled;
    private volatile Set<String> blacklist = new HashSet<>();
    private volatile Set<String> allowed = new HashSet<>();

    @Override
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setBlacklist(final Collection<String> blacklist) {
        final Set<String> items = new HashSet<>();
        for (final String item : blacklist) {
            // Example: "com.a.FORCEBLOCK" is stored as "com.a", and "com.a/com.a.Main" is kept as
            // it is.
            items.add(ManualBlacklistUtil.isActivity(item) ? item : ManualBlacklistUtil.getPackageName(item));
        }
        this.blacklist = items;
    }

    @Override
    public void setAllowedLockdownActivities(final Collection<String> activities) {
        this.allowed = ManualBlacklistUtil.refineComponentNames(activities);
    }

    @Override
    public boolean isBlocked(final ComponentName component) {
        final String name = component.flattenToString();
        // The allowed set wins over the blacklist; flattenToString gives the full
        // "package/package.Class" form that the refined allowed names use.
        return enabled && !allowed.contains(name)
                && (blacklist.contains(component.getPackageName()) || blacklist.contains(name));
    }
}
