/*
 * Persistence behind the blacklist processors: whole profiles are listed, reset or stored through
 * a Filter, per-profile flags are read by profile name, and the blocked activities are kept as a
 * separate collection.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import java.util.Collection;
import java.util.List;

import net.quaritor.mobicontrol.appcontrol.BlackListProfile;
import net.quaritor.mobicontrol.util.functional.function.Filter;

/**
 * The blacklist profiles the management server stored in settings, and the items a processor has
 * blocked. A null filter stands for every profile.
 */
public interface ManualBlacklistStorage {
    List<BlackListProfile> getProfiles(Filter<Boolean, BlackListProfile> filter);

    void resetProfiles(Filter<Boolean, BlackListProfile> filter);

    void storeProfile(BlackListProfile profile);

    boolean isForcePolling(String profileName);

    boolean isSamsungSoftBlocking(String profileName);

    /**
     * Blocked activities are added and removed as collections and read back all together.
     */
    void storeBlockedActivities(Collection<String> activities);

    void removeBlockedActivities(Collection<String> activities);

    Collection<String> readBlockedActivities();
}
