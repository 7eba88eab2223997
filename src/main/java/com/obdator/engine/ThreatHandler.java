/*
 * Runs a synchronous scan of a single path by handing it to ScanDispatcher with the SYNC_FSS scan
 * type and returning its result.
 */
package com.obdator.engine;

import android.content.Context;

/**
 * Checks files as they appear on the device.
 */
final class ThreatHandler {

    private ThreatHandler() {
    }

    /**
     * Scan a file on the caller's thread; a detection goes to the found files (see
     * {@link MalwareFoundFileList#getByFilePath}).
     */
    static DefinitionMetadata checkFile(Context context, String path) {
        return ScanDispatcher.scanPath(context, ScanDispatcher.ScanType.SYNC_FSS, path, null);
    }
}
