/*
 * Persists traffic snapshots in two settings sections, a baseline and a running diff total,
 * storing each UID as the string "uid,rx,tx" under the key "key<uid>". saveBaseline replaces the
 * baseline. accumulateDiff loads the stored total, adds the incoming counters UID by UID and
 * writes the sum back. The load methods parse a section back into a snapshot and return null for a
 * section with no keys; clear deletes both sections.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;

import net.quaritor.mobicontrol.annotation.Deprecated;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.MapTrafficSnapshot;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.MutableTrafficSnapshot;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficCounters;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficSnapshot;
import net.quaritor.mobicontrol.util.IntegerParser;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsSection;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.jetbrains.annotations.Nullable;

public class TrafficSnapshotStorage {
    /**
     * Public, so other classes can refer to the diff-total section by name.
     */
    public static final String DIFF_TOTAL_KEY = "TemDiffTotal";
    private static final String BASELINE_KEY = "TemBaseline";
    private final SettingsStorage storage;
    private final Logger logger;

    @Inject
    public TrafficSnapshotStorage(SettingsStorage storage, Logger logger) {
        this.storage = storage;
        this.logger = logger;
    }

    public void clear() {
        storage.deleteSection(BASELINE_KEY);
        storage.deleteSection(DIFF_TOTAL_KEY);
    }

    public void clearBaseline() {
        storage.deleteSection(BASELINE_KEY);
    }

    public void saveBaseline(TrafficSnapshot snapshot) {
        // The old baseline section is deleted before the new entries are written.
        clearBaseline();
        saveSnapshot(BASELINE_KEY, snapshot);
        // An empty value, skipped on load, keeps a baseline with no counted traffic from loading as none.
        final SettingsSection taken = new SettingsSection(BASELINE_KEY);
        taken.putValue("taken", SettingValue.of(""));
        storage.setSection(taken);
    }

    public TrafficSnapshot loadBaseline() {
        return loadSnapshot(BASELINE_KEY);
    }

    public void clearDiffTotal() {
        storage.deleteSection(DIFF_TOTAL_KEY);
    }

    public void accumulateDiff(TrafficSnapshot incomingSnapshot) {
        MutableTrafficSnapshot accumulatedSnapshot = loadSnapshot(DIFF_TOTAL_KEY);

        // When no diff total is stored yet, accumulation starts from an empty map of the default
        // capacity.
        if (accumulatedSnapshot == null) {
            accumulatedSnapshot = new MapTrafficSnapshot(TrafficConstants.DEFAULT_CAPACITY);
        }

        for (Map.Entry<Integer, TrafficCounters> currentEntry : incomingSnapshot.getEntries().entrySet()) {
            TrafficCounters currentCounters = currentEntry.getValue();

            // Example: a stored UID 10010 at 100 rx/50 tx plus an incoming 30/5 gives 130/55; UIDs
            // only in the incoming snapshot are copied as they are, and UIDs only in the stored
            // total are kept.
            if (accumulatedSnapshot.getEntries().containsKey(currentEntry.getKey())) {
                TrafficCounters prevEntry = accumulatedSnapshot.getEntries().get(currentEntry.getKey());
                TrafficCounters accumulatedEntry = currentCounters.add(prevEntry);
                accumulatedSnapshot.put(currentEntry.getKey(), accumulatedEntry.getRxBytes(), accumulatedEntry.getTxBytes());
            } else {
                accumulatedSnapshot.put(currentEntry.getKey(), currentCounters.getRxBytes(), currentCounters.getTxBytes());
            }
        }

        // The whole section is deleted and rewritten; saveSnapshot drops any UID whose summed
        // total is zero or less.
        clearDiffTotal();
        saveSnapshot(DIFF_TOTAL_KEY, accumulatedSnapshot);
    }

    public MutableTrafficSnapshot loadDiffTotal() {
        return loadSnapshot(DIFF_TOTAL_KEY);
    }

    @Deprecated
    @Nullable
    protected synchronized MutableTrafficSnapshot loadSnapshot(String key) {
        SettingsSection section = storage.getSection(key);
        Set<String> setting = section.getKeys();
        // Capacity is the section's key count, which includes keys whose values are skipped below.
        MutableTrafficSnapshot snapshot = new MapTrafficSnapshot(setting.size());

        for (String settingKey : setting) {
            // A missing string value becomes the empty string, and empty values are skipped, so
            // the "taken" marker loads without producing an entry.
            String settingValue = section.getValue(settingKey).getString().or("");
            if (!StringUtils.isEmpty(settingValue)) {
                // Expects three comma-separated parts, uid, rx and tx, in the form saveSnapshot
                // writes; if any part fails to parse, the entry is logged and skipped.
                String[] values = settingValue.split(",");
                Optional<Integer> uid = IntegerParser.parseInt(values[0]);
                Optional<Long> rx = IntegerParser.parseLong(values[1]);
                Optional<Long> tx = IntegerParser.parseLong(values[2]);
                if (uid.isPresent() && rx.isPresent() && tx.isPresent()) {
                    snapshot.put(uid.get(), rx.get(), tx.get());
                } else {
                    logger.error(
                            "[TrafficSnapshotStorage][loadSnapshot] Problem parsing one or more values:  %s - %s - %s",
                            values[0], values[1], values[2]);
                }
            }
        }

        // Returns null only when section.size() is zero; a section holding only the marker, or
        // only unparsable values, yields an empty, non-null snapshot.
        return section.size() <= 0 ? null : snapshot;
    }

    @Deprecated
    protected synchronized void saveSnapshot(String key, TrafficSnapshot snapshot) {
        SettingsSection section = new SettingsSection(key);

        Map<Integer, TrafficCounters> entryMap = snapshot.getEntries();
        StringBuilder snapBuilder = new StringBuilder();
        StringBuilder keyBuilder = new StringBuilder();
        for (Map.Entry<Integer, TrafficCounters> entry : entryMap.entrySet()) {
            TrafficCounters counters = entry.getValue();
            long total = counters.getTotalBytes();
            // Entries whose total is zero or less are not written, so they load back as absent
            // rather than as zero.
            if (total > 0) {
                snapBuilder.setLength(0);
                snapBuilder.append(entry.getKey()).append(',')
                        .append(counters.getRxBytes()).append(',')
                        .append(counters.getTxBytes());
                keyBuilder.setLength(0);
                // The settings key is "key" followed by the UID, for example "key10010";
                // loadSnapshot reads the UID from the first value field, not from this key.
                keyBuilder.append("key").append(entry.getKey());
                section.putValue(keyBuilder.toString(), SettingValue.of(snapBuilder.toString()));
            }
        }
        storage.setSection(section);
    }
}
