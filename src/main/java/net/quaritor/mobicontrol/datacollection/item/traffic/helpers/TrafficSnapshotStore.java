/*
 * Names a uid for reporting by asking the package manager which packages run under it.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic.helpers;

import android.content.Context;

import javax.inject.Inject;

/**
 * Names the package of a uid whose traffic was stored; the uid itself when no package has it.
 */
public class TrafficSnapshotStore {
    private final Context context;

    @Inject
    public TrafficSnapshotStore(final Context context) {
        this.context = context;
    }

    public String getPackageName(final int uid) {
        final String[] packages = context.getPackageManager().getPackagesForUid(uid);
        // For a shared uid the first listed package wins; a null or empty list returns the uid as
        // text, so 1234 becomes "1234".
        return packages != null && packages.length > 0 ? packages[0] : String.valueOf(uid);
    }
}
