package com.obdator.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.obdator.engine.DefinitionScanner.ScanTarget;
import com.obdator.engine.common.PreferenceStore;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Routes package and path scans either to an immediate scan on the caller's thread or to batched
 * queues that are scanned on background threads.
 */
class ScanDispatcher {

    enum ScanType {
        ASYNC_SCAN, 
        APPINFO_SCAN, 
        SYNC_SCAN, 
        SYNC_FSS,
        SYNC_IS, 
        SYNC_ES;
    }

    /* ----- Threading ----- */

    private static final ArrayList<ScanThread> runningThreads = new ArrayList<ScanThread>();
    /**
     * Guarded by the runningThreads lock. Null means no queue has been started.
     */
    private static ArrayList<ScanTarget> pendingTargets = null;

    /**
     * @return
     *   <tt>true</tt> if the scan of the given type should occur synchronously, otherwise <tt>false</tt> 
     */
    private static boolean requiresSync(ScanType scanType) {
        // A null type throws. Only ASYNC_SCAN and APPINFO_SCAN are queued; all other types are
        // scanned on the caller's thread.
        if (scanType == null) {
            Logger.error("Unsupported scan type!!!");
            throw new RuntimeException("Unsupported scan type!!!");
        }
        return scanType != ScanType.ASYNC_SCAN && scanType != ScanType.APPINFO_SCAN;
    }

    /**
     * Queue an item for a scan on a separate thread.
     *
     * When the pending queue already holds more than {@link #THREAD_ASSIGNMENT_LIMIT} items, it is
     * handed to a new scan thread first and a fresh queue is started.
     */
    private final static void queueTarget(Context context, ScanTarget target) {
        // Critical section for run queue setup
        synchronized (runningThreads) {
            // Start a new queue, flushing the current one if it is full
            if (pendingTargets == null) {
                pendingTargets = new ArrayList<ScanTarget>();
            } else if (pendingTargets.size() > THREAD_ASSIGNMENT_LIMIT) {
                // The size check runs before the add, so a queue is handed off when it holds 141
                // items and the 142nd arrives. Each full thread therefore gets 141 targets.
                flushQueue(context);
                pendingTargets = new ArrayList<ScanTarget>();
            }

            // Add the item to the pending queue
            pendingTargets.add(target);
        }
    }

    /**
     * Whether there are currently running threads
     *
     * @return
     *   <tt>true</tt> if there are currently running threads, <tt>false</tt> is there are no running threads
     */
    private static boolean hasRunningThreads() {
        synchronized (runningThreads) {
            return runningThreads.size() > 0;
        }
    }

    /**
     * Clears the entire queue
     */
    public final static void clearQueue() {
        // Queue clear
        synchronized (runningThreads) {
            // Unflushed targets are dropped without being scanned, and running threads are
            // forgotten, though they keep running.
            pendingTargets = null;
            runningThreads.clear();
        }
    }

    /**
     * Synchronously execute the pending scan queue
     *
     * @return
     *   The number of found malware apps and files
     */
    public final static int finishScan(Context context) {
        // Start any partial scan queue
        flushQueue(context);

        // Wait for any previous asynchronous scan threads to complete before beginning check
        try {
            // 1800 polls of 500 ms give 900 s, which is 15 minutes. After that the method
            // continues even if threads are still running. The returned count includes results
            // found by earlier scans.
            int delay = 1800; // at most 15 minutes
            while (hasRunningThreads() && delay > 0) {
                Thread.sleep(500);
                delay--;
            }
        } catch (InterruptedException x) {
            // THREAD: Did not complete as the thread was terminated
        }

        // Prevent any further reference to any scan list; they are either already referenced locally or already complete
        clearQueue();
        PreferenceStore.setLong(context, "last_scan", new Date().getTime());
        return MalwareFoundAppList.size(context) + MalwareFoundFileList.size(context);
    }

    /**
     * Hand the pending queue to a new scan thread
     */
    private final static void flushQueue(Context context) {
        // The thread registers itself in its constructor, before start, so finishScan sees it at
        // once. Dropping the reference sends later targets to a new list.
        synchronized (runningThreads) {
            if (pendingTargets != null && pendingTargets.size() > 0) {
                new ScanThread(context, pendingTargets).start();
            }
            pendingTargets = null;
        }
    }

    /* ----- Scheduler ----- */

    /**
     * Limit for number of items to schedule during a single scan 
     *   request for a thread.
     */
    private static final int THREAD_ASSIGNMENT_LIMIT = 140;

    private static String cachedVersion = null;

    private static String getVersion(Context context) {
        // Cached after the first call. "X" is used when the lookup fails, and the value appears
        // only in log lines.
        if (cachedVersion == null) {
            try {
                PackageManager pm = context.getPackageManager();
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                cachedVersion = pi.versionName;
            } catch (Exception x) {
                cachedVersion = "X";
            }
        }
        return cachedVersion;
    }

    /**
     * Scans the package with the given package name.
     *
     * @return
     *   Definition metadata if the package tests positive for malware; otherwise <tt>null</tt>
     */
    protected final static DefinitionMetadata scanPackage(Context context, ScanType scanType, String packageName, final ScanCallback listener) {
        // Resolves the package name to its source path. An unknown package gives null with a
        // warning, and asynchronous scans always return null.
        DefinitionMetadata metadata = null;
        // Attach the target package entry and scan accordingly
        String path;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            if (appInfo == null) {
                Logger.warn("ApplicationInfo is null for " + packageName + " in scanPackage");
                path = null;
            } else {
                path = appInfo.sourceDir;
            }
            ScanTarget target = DefinitionScanner.createEntry(context, path, true, listener);
            if (target != null) {
                metadata = scanEntry(context, scanType, path, target);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warn("NameNotFoundException trying to get package path for " + packageName + " in scanPackage");
        }

        return metadata;
    }

    private final static DefinitionMetadata scanEntry(Context context, ScanType scanType, String path, ScanTarget target) {
        DefinitionMetadata metadata = null;
        Logger.verbose("Scanning app: [" + getVersion(context) + "] " + path);

        // Queue the file to be scanned accordingly
        if (requiresSync(scanType)) {
            metadata = new DefinitionScanner(target, scanType).scan(context);
        } else {
            // Otherwise queue the item to be scanned asynchronously
            queueTarget(context, target);
        }
        return metadata;
    }

    //Scan all files under the given path
    static void scanDirectory(final Context context, String mediaPath) {
        // Queues every regular file as an asynchronous scan, then blocks in finishScan until the
        // scan completes or times out.
        ScanLog.open(context);
        walkFiles(context, mediaPath, new FileVisitor() {
            @Override
            public void visit(File file) {
                Logger.verbose("Scanning file: " + file.getPath());
                scanPath(context, ScanType.ASYNC_SCAN, file.getPath(), null);
            }
        }, null);
        finishScan(context);
        ScanLog.close();
    }

    interface CancelCheck {
        public boolean isCancelled();
    }

    private static boolean isCancelled(CancelCheck cancelCheck) {
        // A null check means the walk is never cancelled.
        return cancelCheck == null ? false : cancelCheck.isCancelled();
    }

    interface FileVisitor {
        public void visit(File file);
    }

    private static final FileFilter acceptAll = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return true;
        }
    };

    static void walkFiles(Context context, String path, FileVisitor visitor, CancelCheck cancelCheck) {
        // A null or excluded root is not walked at all. The root counts as level 1.
        if (path != null && !DeviceUtils.isExcludedPath(path)) {
            // Walk recursive at level one
            walkRecursive(context, path, 1, visitor, cancelCheck);
        }
    }

    private static void walkRecursive(Context context, String path, int level, FileVisitor visitor, CancelCheck cancelCheck) {
        try {
            //have we been cancelled?
            if (isCancelled(cancelCheck)) {
                return;
            }

            //Don't go deep, deep, deep, deep down the rabbit hole.
            if (level > 99 || visitor == null) {
                return;
            }

            //Read out the current directory.
            File dir = new File(path);
            //Don't traverse symbolic links.
            try {
                // Symbolic links are not followed, including the root, which keeps link loops from
                // recursing.
                if (DeviceUtils.isSymlink(dir)) {
                    return;
                }
            } catch (IOException e) {
                Logger.debug("Exception scanning " + path, e);
                return;
            }

            //create our container for files and directories in the current directory.
            File[] files;

            //get the files and directories in the current directory.
            try {
                // listFiles returns null for unreadable paths and for non-directories; that case
                // is logged below.
                files = dir.listFiles(acceptAll);
            } catch (SecurityException e) {
                Logger.debug("No rights to scan " + path);
                return;
            } catch (OutOfMemoryError e) {
                //don't bother scanning the contents.
                return;
            }

            //Did we get the files and directories from the current directory or not?
            if (files != null) {
                //read all files and directories in the current directory
                for (int i = 0; i < files.length; i++) {
                    // Cancellation is checked before each entry, so the walk can stop partway
                    // through a directory.
                    if (isCancelled(cancelCheck)) {
                        return;
                    }

                    //If it's a directory then recursively scan it
                    if (files[i].isDirectory()) {
                        // Recurse into folders to scan the file at the next level
                        walkRecursive(context, files[i].getPath(), level + 1, visitor, cancelCheck);
                    } else {
                        //If it's a regular file then visit it.
                        if (files[i].isFile()) {
                            visitor.visit(files[i]);
                        }
                    }
                }
            } else {
                Logger.debug("No rights to scan " + path);
            }
        } catch (StackOverflowError e) {
            Logger.error("StackOverflowError exception while scanning: " + path);
            // The error is rethrown as a RuntimeException so it reaches the caller.
            throw new RuntimeException("StackOverflowError exception while scanning: " + path);
        }
    }

    /**
     * Scans the given full-path package.
     * 
     * @param scanType
     *            Whether this should be operated on the main thread (i.e.
     *            synchronously) or on a sub-thread (i.e. asynchronously)
     * 
     * @return Definition metadata if the package tests positive for malware;
     *         otherwise <tt>null</tt>
     */
    protected final static DefinitionMetadata scanPath(Context context, ScanType scanType, String path, ScanCallback listener) {
        // When no target can be built, the listener still gets both callbacks with a null label
        // and null metadata, so every path is reported as finished.
        DefinitionMetadata metadata = null;
        // Attach the target package entry and scan accordingly
        ScanTarget target = DefinitionScanner.createEntry(context, path, false, listener);
        // Trigger scan result callbacks
        if (target == null) {
            if (listener != null) {
                try {
                    listener.onScanResult(false, null, path);
                } catch (Exception e) {
                    // Listener failures are ignored
                }
                try {
                    listener.onScanResultWithMetadata(false, null, path, null);
                } catch (Exception e) {
                    // Listener failures are ignored
                }
            }
        } else {
            metadata = scanEntry(context, scanType, path, target);
        }
        return metadata;
    }

    /* ----- Output Parameters ----- */

    interface ScanCallback {

        void onScanResult(boolean isAppsZone, String packageName, String detectedThreatPath);

        void onScanResultWithMetadata(boolean isAppsZone, String packageName, String detectedThreatPath,
                                      DefinitionMetadata metadata);
    }

    /* ----- Internal Classes ----- */

    private static class ScanThread extends Thread {
        private Context appContext;
        private ArrayList<ScanTarget> targets;

        public ScanThread(Context context, ArrayList<ScanTarget> targets) {
            // Holding the application context keeps the thread from retaining an Activity.
            this.appContext = context.getApplicationContext();
            this.targets = targets;
            synchronized (runningThreads) {
                runningThreads.add(this);
            }
        }

        @Override
        public void run() {
            try {
                // Asynchronously scan the files in the queue
                DefinitionScanner s = new DefinitionScanner(targets);
                s.scan(appContext);
            } finally {
                // Remove this thread from the running thread list
                synchronized (runningThreads) {
                    // The thread is removed even when the scan throws, so finishScan does not wait
                    // for a failed thread.
                    runningThreads.remove(this);
                }
            }
        }
    }

}
