/*
 * Re-scans a file by path and, when the scan returns a result, moves the file into the quarantine
 * folder under the app's files folder.
 */
package com.obdator.engine;

import android.content.Context;

import java.io.File;

/**
 * Moves malware files out of reach, into the app's quarantine folder.
 */
final class FileQuarantine {

    private FileQuarantine() {
    }

    /**
     * A file found clean when written, once it has settled: scan it again with the definitions
     * brought up to date and quarantine it when it is malware.
     */
    static void processPendingFile(Context context, String path) {
        // A non-null result from scanPath is taken as a detection; a null result leaves the file
        // alone.
        if (ScanDispatcher.scanPath(context, ScanDispatcher.ScanType.SYNC_ES, path, null) != null) {
            File file = new File(path);
            File folder = new File(context.getFilesDir(), "quarantine");
            folder.mkdirs();
            // The file keeps its name. renameTo can fail, for example across file systems, and
            // then the file stays in place and only a warning is logged.
            if (file.renameTo(new File(folder, file.getName()))) {
                Logger.info("Quarantined " + path);
            } else {
                Logger.warn("Could not quarantine " + path);
            }
        }
    }
}
