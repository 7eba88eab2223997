/*
 * Takes a snapshot of the device's running app processes from ActivityManager. Each process
 * becomes an entry holding its pid, uid, process name and package names. A missing service or an
 * empty report gives an empty list, never null.
 */
package com.obdator.engine.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The running app processes of the device.
 */
public final class ProcessList {

    private ProcessList() {
    }

    public static List<ProcessEntry> getRunningProcesses(Context context) {
        List<ProcessEntry> result = new ArrayList<>();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getRunningAppProcesses may return null, so a missing service and that case both fall
        // through to the empty result.
        List<ActivityManager.RunningAppProcessInfo> procs = am == null ? null : am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                // A null package list becomes an empty array, so getPackages never hands back
                // null.
                result.add(new ProcessEntry(p.pid, p.uid, p.processName, p.pkgList == null ? new String[0] : p.pkgList));
            }
        }
        return result;
    }

    /**
     * Entries are only created inside this package. getPackages returns the stored array itself,
     * so a caller that changes it also changes the entry.
     */
    public static final class ProcessEntry {
        private final int pid;
        private final int uid;
        private final String name;
        private final String[] packages;

        ProcessEntry(int pid, int uid, String name, String[] packages) {
            this.pid = pid;
            this.uid = uid;
            this.name = name;
            this.packages = packages;
        }

        public int getPid() { return pid; }
        public int getUid() { return uid; }
        public String getName() { return name; }
        public String[] getPackages() { return packages; }
    }
}
