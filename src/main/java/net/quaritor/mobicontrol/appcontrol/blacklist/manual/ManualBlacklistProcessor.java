/*
 * Lifecycle of the manually managed blacklist: apply and rollback act on the stored profiles,
 * applyProfile and removeProfile act on one, and isPackageBlocked answers for a single package
 * name.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import net.quaritor.mobicontrol.appcontrol.BlackListProfile;

/**
 * Applies the stored blacklist profiles it manages, undoes them on rollback and forgets them on
 * wipe.
 */
public interface ManualBlacklistProcessor {
    void apply();

    void wipe();

    void rollback();

    void applyProfile(BlackListProfile profile);

    void removeProfile(String profileName);

    boolean isPackageBlocked(String packageName);
}
