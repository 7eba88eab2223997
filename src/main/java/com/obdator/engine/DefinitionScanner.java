package com.obdator.engine;

import android.content.Context;
import android.text.TextUtils;

import com.obdator.engine.ScanDispatcher.ScanCallback;
import com.obdator.engine.ScanDispatcher.ScanType;
import com.obdator.engine.common.CloudEngine;
import com.obdator.engine.common.CloudModels;
import com.obdator.engine.common.EngineLicenseManager;
import com.obdator.engine.info.AppInfoStore;
import com.obdator.engine.info.AppInfoStore.ArchiveInfoCache.CachedInfo;
import com.obdator.engine.info.DeviceInfo;
import com.obdator.engine.info.ScanInfoDetails;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scans a set of targets keyed by hash. The cloud is tried first unless local scanning is
 * required. Local definitions are used when the cloud is disabled, fails or throws. Results are
 * then reported and the archive info cache is saved.
 */
class DefinitionScanner {

    /**
     * Returns null when no cached info is available for the path, so callers must handle a null
     * target.
     */
    static ScanTarget createEntry(Context context, String path, boolean isPackage, ScanCallback listener) {
        ScanTarget scanTarget = null;
        CachedInfo cachedInfo = AppInfoStore.ArchiveInfoCache.getInfo(context, path);
        if (cachedInfo != null) {
            scanTarget = new ScanTarget(path, cachedInfo, isPackage, listener);
        }
        return scanTarget;
    }

    /**
     * Shared by all scanner instances and threads. Maps a key to the time in ms when its entry
     * last came back clean from the cloud. Every access locks on the map itself.
     */
    private static final HashMap<String, Long> recentScanTimes = new HashMap<String, Long>();

    /**
     * Only the single-entry constructor leaves this true; it makes scan return the first entry's
     * metadata instead of null.
     */
    private boolean singleTarget = true;
    /**
     * A second entry with the same hash is stored as HASH:0, a third as HASH:1, so duplicates
     * never overwrite each other.
     */
    private HashMap<String, ScanTarget> pendingEntries = new HashMap<String, ScanTarget>();
    private ScanType scanType;

    /* ----- Construction ----- */

    public DefinitionScanner(ScanTarget onlyEntry, ScanType scanType) {
        this.scanType = scanType;
        addEntry(onlyEntry);
    }

    public DefinitionScanner(ArrayList<ScanTarget> list) {
        // This constructor empties the caller's list. Items are taken from the tail, so the last
        // item with a given hash gets the plain HASH key.
        singleTarget = false;
        scanType = ScanType.ASYNC_SCAN;
        while (list.size() > 0) {
            addEntry(list.remove(list.size() - 1));
        }
    }

    /* ----- Scanning ----- */

    /**
     * Scan all loaded entries.
     *
     * @return
     *   Definition metadata when the scanner was created for a single entry. Otherwise <tt>null</tt>
     */
    public DefinitionMetadata scan(Context context) {
        DefinitionMetadata metadata = null;
        // Pruning comes before the cloud step, so scan times recorded before the engine options
        // changed cannot suppress a lookup.
        pruneScanTimes(context);

        long start = System.currentTimeMillis();
        Logger.debug("Executing ZIP scan...");
        // The zip check runs first. An entry it flags gets metadata and so is no longer clean,
        // which keeps it out of the cloud request and the local lookup.
        scanZipEntries();
        Logger.debug("ZIP scan done: " + (System.currentTimeMillis() - start) + "ms");

        boolean cloudOptionEnabled = true;
        boolean localOption = false;

        Logger.debug("Cloud option=" + cloudOptionEnabled + "; local option=" + localOption);

        // The local scan also runs later if the cloud scan returns false or throws.
        boolean needsLocalScan = localOption || !DefinitionUpdater.isCloudScanEnabled(context);
        // For this package name the rolling window is bypassed, so every clean entry is sent to
        // the cloud on each scan.
        boolean dontCache = "com.obdator.engine.example".equals(context.getPackageName());

        if (!needsLocalScan) {
            try {
                // Prepare input for the cloud scan
                HashSet<String> basePaths = new HashSet<String>();
                for (Map.Entry<String, ScanTarget> entry : pendingEntries.entrySet()) {
                    // Every entry gets a scanning notification here, including ones the window
                    // skips or the zip check already flagged.
                    ScanTarget entryEx = entry.getValue();
                    // Scan started notification --
                    notifyScanning(entryEx);
                    // -----------------------------
                    if (entryEx.isClean()) {
                        String hash = entry.getKey();
                        // Duplicate keys collapse to one base hash, and the set sends each hash
                        // once; results are mapped back to all copies through entriesFor.
                        String basePath = baseSignature(hash);
                        if (dontCache || !isInRollingWindow(basePath)) { //Don't scan them if they are in the look up table.
                            basePaths.add(basePath);
                        }
                    }
                }

                // Perform the cloud scan
                if (!cloudScan(context, basePaths)) {
                    Logger.debug("Cloud scan failed. Fall back to local scan if allowed...");
                    // Detections already applied by the cloud are kept. The local pass looks up
                    // only entries that are still clean.
                    needsLocalScan = true;
                }
            } catch (Exception e) {
                Logger.debug("Fall back to local scan if allowed: " + e.getMessage());
                needsLocalScan = true;
            }
        }

        if (needsLocalScan) {
            applyLocalResults(context);
        }

        // Gather and notify scan results
        if (singleTarget) {
            // firstEntry returns null when every hash failed in addEntry; reportEntry then does
            // nothing and null is returned.
            metadata = reportEntry(context, firstEntry());
        } else {
            Iterator<ScanTarget> entryIterator = pendingEntries.values().iterator();
            while (entryIterator.hasNext()) {
                reportEntry(context, entryIterator.next());
            }
        }

        // Complete
        AppInfoStore.ArchiveInfoCache.save(context);
        return metadata;
    }

    /**
     * Retrieves the first scan entry regardless of key.
     */
    private ScanTarget firstEntry() {
        ScanTarget first = null;
        try {
            // HashMap order is undefined, so this is only meaningful when there is exactly one
            // entry.
            first = pendingEntries.values().iterator().next();
        } catch (RuntimeException x) {
            // Exception NoSuchElement thrown when there are no elements
        }
        return first;
    }

    /**
     * Report scan result as to whether infection has been detected on the given entry
     *
     * @return
     *   Definition metadata if malware was found on <tt>entry</tt> and it is not ignored; otherwise <tt>null</tt>
     */
    private static DefinitionMetadata reportEntry(Context context, ScanTarget entry) {
        // An ignored detection is still logged and its type is still cached, but it is neither
        // added to a found list nor returned. Apps are matched to the ignore list by label; files
        // are matched by label or path.
        DefinitionMetadata metadata = null;
        if (entry != null) {
            String path = entry.getPath();
            int sendMalwareType = 0;
            if (!entry.isClean()) {
                boolean ignored = MalwareIgnoreList.indexOfApp(context, entry.getLabel()) >= 0;
                if (entry.isApp) {
                    if (!ignored) {
                        metadata = entry.metadata;
                        MalwareFoundAppList.add(context, new MalwareFoundItemApp(context, entry.getLabel(), entry.metadata));
                    }

                    Logger.info("Malware app found: " + entry.getLabel() + "/" + path + (metadata == null ? " -- IGNORED" : ""));
                } else {
                    boolean ignoredFile = MalwareIgnoreList.indexOfFile(context, path) >= 0;
                    if (!ignored && !ignoredFile) {
                        metadata = entry.metadata;
                        MalwareFoundFileList.add(context, new MalwareFoundItemFile(context, path, entry.getLabel(), entry.metadata));
                    }

                    Logger.info("Malware file found: " + path + (metadata == null ? " -- IGNORED" : ""));
                }
                // Stored even when the detection is ignored, so the cache keeps the category.
                sendMalwareType = entry.metadata.getCategory().getValue();
            }
            // Store malware type in cache
            entry.info.setMalwareType(sendMalwareType);

            // Log the result to the ScanLog
            boolean isNotEmpty = !entry.getLabel().equals("");
            ScanLog.logDetection(path, isNotEmpty ? entry.getLabel() : null, metadata);
            notifyResult(entry);
        }
        return metadata;
    }

    private static void notifyScanning(ScanTarget entry) {
        // Listener exceptions are swallowed so one bad callback cannot stop the scan.
        try {
            if (entry != null && entry.listener != null) {
                entry.listener.onScanResult(entry.isApp, entry.getLabel(), entry.getPath());
            }
        } catch (Exception x) {
            // Listener failures are ignored
        }
    }

    private static void notifyResult(ScanTarget entry) {
        try {
            if (entry != null && entry.listener != null) {
                entry.listener.onScanResultWithMetadata(entry.isApp, entry.getLabel(), entry.getPath(), entry.metadata);
            }
        } catch (Exception x) {
            // Listener failures are ignored
        }
    }

    private boolean scanZipEntries() {
        // Only entries not yet marked zip-OK are checked, and a clean result is cached through
        // setZipOk. A flagged entry is never marked, so it is rechecked on every scan. Null or
        // empty paths are skipped.
        boolean zipMatchFound = false;
        // Check entries not yet zip-verified for duplicate root entries
        Iterator<Map.Entry<String, ScanTarget>> entryIterator = pendingEntries.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Map.Entry<String, ScanTarget> mapEntry = entryIterator.next();
            ScanTarget entry = mapEntry.getValue();
            if (!entry.info.isZipOk()) {
                String path = entry.getPath();
                if (path != null && path.length() > 0) {
                    DefinitionMetadata metadata = checkDuplicateRootEntry(path);
                    if (metadata != null) {
                        entry.metadata = metadata;
                        logDebug("Zip match!!!");
                        zipMatchFound = true;
                    } else {
                        entry.info.setZipOk(true);
                    }
                }
            }
        }

        return zipMatchFound;
    }

    /**
     * Scans the given path to see if it contains multiple definitions of the same entry
     *
     * @return
     *   Definition metadata if <tt>path</tt> indicates a file containing duplicate entries; otherwise <tt>null</tt>
     */
    private DefinitionMetadata checkDuplicateRootEntry(String path) {
        // Check for duplicate root entries in the zip archive
        DefinitionMetadata metadata = null;
        if (path != null && (new DuplicateRootChecker(path)).hasDuplicateRootEntries()) {
            Logger.error("Detected duplicate root entry");
            // Duplicate root entries always map to this fixed detection name with the Trojan
            // category.
            metadata = new DefinitionMetadata("Multiple.Dex.Entries", DefinitionCategoryEnum.Trojan, 9991);
        }
        return metadata;
    }

    /* ----- Engine Interaction ----- */

    /**
     * Applies scan results from the cloud to the given set of base hashes
     *
     * @param baseSet
     *   The base hashes of the entries to scan; entries sharing a hash are keyed as HASH:N in the pending map
     *
     * @return
     *   <tt>true</tt> if the cloud scan request succeeded or there was nothing to scan;
     *   <tt>false</tt> if any cloud request returned no response
     */
    private boolean cloudScan(Context context, HashSet<String> baseSet) throws Exception {
        // An empty set returns true without any network call, so no scan times are recorded and no
        // remote requests are handled.
        if (baseSet.size() > 0) {
            // Get cloud scan results
            CloudModels.ScanResponse scanResponseObject = CloudEngine.scanPackages(context, baseSet.toArray(new String[baseSet.size()]), true, scanType.toString());
            // If scanning failed, fail the entire scanning attempt
            if (scanResponseObject == null) {
                return false;
            }

            // Process the returned results
            applyCloudResults(scanResponseObject.appDetails);
            // Hashes the cloud does not recognise are resent as file scans with full file details.
            String[] unknownBaseHashes = scanResponseObject.unknownMd5s;
            if (unknownBaseHashes != null && unknownBaseHashes.length > 0) {
                // Send the unknown hashes as file scans in batches of 20
                final int maxlen = 20;
                // Batch sizes for 45 unknown hashes are 20, 20, 5. batch_len is recomputed at the
                // start of each pass; the offset advances by the previous length, which equals
                // maxlen for every batch except the last.
                for (int offs = 0, array_len = unknownBaseHashes.length, batch_len = maxlen; offs < array_len; offs += batch_len) {
                    batch_len = offs + maxlen <= array_len ? maxlen : array_len - offs;
                    CloudModels.FileScanInfo[] scanItems = new CloudModels.FileScanInfo[batch_len];
                    for (int c = 0, pos = offs; c < batch_len; c++, pos++) {
                        List<ScanTarget> filesInfos = entriesFor(unknownBaseHashes[pos]);
                        for (ScanTarget fi : filesInfos) {
                            scanItems[c] = buildCloudItem(context, fi);
                        }
                    }
                    CloudModels.ScanResponse fileScanResponseObject = CloudEngine.scanFiles(context, scanItems, true);
                    // One failed batch fails the whole cloud scan, even though earlier batches
                    // were already applied. No scan times are recorded in that case.
                    if (fileScanResponseObject == null) {
                        return false;
                    }
                    applyCloudResults(fileScanResponseObject.appDetails);
                }
            }

            // SUCCESS
            // Update internal definitions time-stamps
            Iterator<Map.Entry<String, ScanTarget>> it = pendingEntries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ScanTarget> mapEntry = it.next();
                ScanTarget entry = mapEntry.getValue();
                String hash = mapEntry.getKey();
                if (entry.isClean() && baseSet.contains(baseSignature(hash))) {
                    recordScanTime(hash);
                }
            }

            // Handle any requests returned by the cloud
            handleRemoteRequests(context);
        }
        return true;
    }

    private void handleRemoteRequests(Context context) {
        Map<String, String> cloudInfo = CloudEngine.getCloudInfo(context);
        if (cloudInfo != null) {
            Iterator<String> iterator = cloudInfo.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                switch (key) {
                    case "REQUEST_DEVICE_INFO":
                        //Try to report right away.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DeviceInfo deviceInfo = new DeviceInfo(context);
                                String telemetryString = deviceInfo.toString();
                                CloudEngine.isEnabled(context, telemetryString);
                            }
                        }).start();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private CloudModels.FileScanInfo buildCloudItem(Context context, ScanTarget fi) {
        String path = fi.getPath();
        ScanInfoDetails scanInfoDetails = AppInfoStore.ArchiveInfoCache.getPackageDetails(context, fi.info, path);
        CloudModels.FileScanInfo item = new CloudModels.FileScanInfo();
        item.manifest = scanInfoDetails.manifest;
        item.applicationName = scanInfoDetails.appName;
        item.base64certs = scanInfoDetails.certs;
        item.filePath = path;
        // The size is sent as a decimal string of the file length in bytes. File.length gives 0
        // for a missing file.
        item.fileSize = "" + new File(path).length();
        item.sha256 = scanInfoDetails.sha256;
        item.installerPackage = scanInfoDetails.installer;
        item.md5 = fi.info.getMd5();
        item.packageName = fi.getLabel();
        item.certChecksums = scanInfoDetails.certChecksums;
        return item;
    }

    /**
     * Strips out any appended values (e.g. ":0") after a base signature
     */
    private String baseSignature(String signature) {
        // Cuts at the first colon, so "abc:1" becomes "abc". A null signature or one without a
        // colon is returned unchanged.
        if (signature != null && signature.contains(":")) {
            signature = signature.substring(0, signature.indexOf(":"));
        }
        return signature;
    }

    /**
     * @param baseHash
     *   The original hash to search with
     *
     * @return
     *   The collection of scan entries stored under the hash and its numbered variants
     */
    private List<ScanTarget> entriesFor(String baseHash) {
        // Checks HASH, then HASH:0, HASH:1, and so on, stopping at the first missing suffix. This
        // depends on addEntry assigning suffixes without gaps. If the plain hash is absent, the
        // list is empty.
        List<ScanTarget> foundEntries = new ArrayList<ScanTarget>();
        ScanTarget sf = pendingEntries.get(baseHash);
        if (sf != null) {
            foundEntries.add(sf);
            int c = 0;
            String signature = baseHash + ":" + c;
            while (pendingEntries.containsKey(signature)) {
                foundEntries.add(pendingEntries.get(signature));
                signature = baseHash + ":" + (++c);
            }
        }
        return foundEntries;
    }

    /**
     * Adds a new entry to the pending entries under a unique key based on its hash;
     * entries sharing a hash get the keys HASH, HASH:0, HASH:1, ...
     *
     * @param entry
     *   The new entry to be added to the scan queue
     */
    private void addEntry(ScanTarget entry) {
        // A null entry, or one whose hash is null or empty, is dropped and is then never scanned
        // or reported.
        if (entry != null) {
            String hash = entry.getHash();
            if (hash != null && hash.length() > 0) {
                int i = 0;
                String signature = hash;
                // For a third entry with hash H, H and H:0 are taken, so it is stored as H:1.
                while (pendingEntries.containsKey(signature)) {
                    signature = hash + ":" + i;
                    i++;
                }
                pendingEntries.put(signature, entry);
            } else {
                Logger.error("Failed to calculate hash for: " + entry.getPath());
            }
        }
    }

    /**
     * Applies detections received from the cloud server to the matching pending entries
     */
    private void applyCloudResults(CloudModels.MalwareResult[] results) {
        // Only results with malwareType above 0 are applied, and they go to every entry sharing
        // that md5. Results with a null md5 are skipped.
        if (results != null) {
            for (int a = 0, len = results.length; a < len; a++) {
                CloudModels.MalwareResult item = results[a];
                if (item.malwareType > 0) {
                    String base_md5 = item.md5;
                    String detectName = item.malwareName;
                    // The custom type is used only when a partner id is present; otherwise it is
                    // an empty string.
                    String customType = TextUtils.isEmpty(item.partnerId) ? "" : item.customType;
                    DefinitionCategoryEnum type = DefinitionCategoryEnum.fromValue(item.malwareType);
                    if (base_md5 != null) {
                        List<ScanTarget> list = entriesFor(base_md5);
                        for (ScanTarget file : list) {
                            file.metadata = new DefinitionMetadata(detectName, type, 9999, customType);
                        }
                    }
                }
            }
        }
    }

    // ----- Local scan ----- //

    /**
     * Apply definition updates based on the initializing scan type
     */
    private void updateDefinitions(Context context) {
        // Definitions update
        try {
            // Update priority depends on the scan type: ASYNC_SCAN uses SLOW, SYNC_ES uses
            // IMMEDIATE, and all others use FAST. A failed update is logged and reported, and the
            // scan continues with the definitions already present.
            if (scanType == ScanType.ASYNC_SCAN) {
                DefinitionUpdater.update(context, DefinitionUpdater.UpdatePriority.SLOW);
            } else if (scanType == ScanType.SYNC_ES) {
                DefinitionUpdater.update(context, DefinitionUpdater.UpdatePriority.IMMEDIATE);
            } else {
                DefinitionUpdater.update(context, DefinitionUpdater.UpdatePriority.FAST);
            }
        } catch (Exception x) {
            Logger.debug("Scan definitions update failed.", x);
            ErrorReporter.report(x);
        }
    }

    /**
     * Applies scan results from the local definitions to the pending entries
     */
    private void applyLocalResults(Context context) {
        // Definitions are updated before the version is read, so the version reflects the update.
        updateDefinitions(context);
        // A missing or non-numeric version leaves this at 0, and no version is then stored on the
        // entries.
        int definitionVersion = 0;
        try {
            definitionVersion = Integer.parseInt(DefinitionUpdater.getDefinitionVersion(context));
        } catch (Exception e) {
        }

        Iterator<Map.Entry<String, ScanTarget>> sfIterator = pendingEntries.entrySet().iterator();
        while (sfIterator.hasNext()) {
            Map.Entry<String, ScanTarget> mapEntry = sfIterator.next();
            ScanTarget entry = mapEntry.getValue();
            if (entry != null) {
                String base_md5 = baseSignature(mapEntry.getKey());
                // Scan started notification --
                notifyScanning(entry);
                // -----------------------------
                if (entry.isClean() && entry.needsUpdate(definitionVersion)) {
                    entry.metadata = DefinitionUpdater.lookupDefinition(context, base_md5, entry.getLabel(), entry.getPath());
                    // The version is stored only when known. A later scan with the same version
                    // then skips entries that have no malware type.
                    if (definitionVersion > 0) {
                        entry.info.setDefVersion(definitionVersion);
                    }
                }
            }
        }
    }

    // ----- Scan Time Caching ----- //

    /**
     * Records a new time for the scan for a given hash
     *
     * @param hash
     *   The hash to be added or updated to the scan time cache
     */
    private static void recordScanTime(String hash) {
        // Add this scan to the rolling window
        synchronized (recentScanTimes) {
            recentScanTimes.put(hash, new Date().getTime());
        }
    }

    private static boolean isInRollingWindow(String hash) {
        // Check whether this base signature was scanned within the last 30 minutes
        boolean inRollingWindow = false;
        synchronized (recentScanTimes) {
            Long foundTime = recentScanTimes.get(hash);
            long now = new Date().getTime();
            // 1000 * 60 * 30 = 1,800,000 ms, which is 30 minutes. The comparison is strict, so a
            // stamp exactly 30 minutes old counts as expired.
            if (foundTime != null && now < foundTime + (1000 * 60 * 30)) {
                logDebug("Signature is in the rolling window cache: " + hash);
                inRollingWindow = true;
            }
        }
        return inRollingWindow;
    }

    /**
     * Drops cached scan times recorded before the engine options were last set,
     * when that happened within the rolling window
     */
    private static void pruneScanTimes(Context context) {
        // Removes stamps older than the engine options set time, but only when the options were
        // set within the last 30 minutes. Otherwise nothing is removed here.
        synchronized (recentScanTimes) {
            long windowTime = new Date().getTime() - (1000 * 60 * 30);
            long engineSetupTime = EngineLicenseManager.getInitOptionsSetTime(context);
            if (engineSetupTime > windowTime) {
                Iterator<Map.Entry<String, Long>> it = recentScanTimes.entrySet().iterator();
                while (it.hasNext()) {
                    Long stamp = it.next().getValue();
                    if (stamp == null || engineSetupTime > stamp.longValue()) {
                        it.remove();
                    }
                }
            }
        }
    }

    private static void logDebug(String message) {
    }

    /* ----- Internal Classes ----- */

    static final class ScanTarget {
        /**
         * Metadata stays null while the target is clean; any detection sets it.
         */
        private String path;
        private boolean isApp;
        private DefinitionMetadata metadata = null;
        private CachedInfo info;
        private ScanCallback listener;

        private ScanTarget(String path, CachedInfo info, boolean isApp, ScanCallback listener) {
            this.path = path;
            this.info = info;
            this.isApp = isApp;
            this.listener = listener;
        }

        private String getPath() {
            return path;
        }

        private String getLabel() {
            return info.getPackageName();
        }

        private boolean isClean() {
            return metadata == null;
        }

        /**
         * Paths under /system/ are never looked up locally. Other entries are skipped only when
         * the cached type is 0 or less and the cached definition version equals the current one.
         * For example, cached 5 and current 5 skips the entry, while current 6 looks it up again.
         */
        private boolean needsUpdate(int definitionVersion) {
            boolean needs = true;
            // System packages are skipped
            if (path.startsWith("/system/")) {
                Logger.verbose("Skip " + path);
                needs = false;
            } else
            // Check malware type and definition version
            if (info.getMalwareType() <= 0 && info.getDefVersion() == definitionVersion) {
                needs = false;
            }
            return needs;
        }

        private String getHash() {
            // The hash is recomputed on every call; addEntry calls this once per entry.
            return info.computeMd5(path);
        }
    }

}
