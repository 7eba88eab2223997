/*
 * Turns a traffic snapshot into one wire record per package and keeps a plain-text log of what was
 * written. serialize sums the per-UID counters by package name through aggregateByPackage,
 * dropping UIDs with no traffic, then writes one record per package with a timestamp from
 * nextTimestamp. It appends a header line and one line per package to the log file. When the log
 * grows past 512 MiB, it is renamed to trafficlogs1.txt in the same directory.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import com.google.inject.Inject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quaritor.comm.data.CollectedData;
import net.quaritor.mobicontrol.annotation.Deprecated;
import net.quaritor.mobicontrol.environment.UidResolver;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.datacollection.item.ProtocolWriter;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficCounters;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficSnapshot;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.CollectionRequest;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficSnapshotStore;
import net.quaritor.mobicontrol.util.LogFileWriter;
import net.quaritor.mobicontrol.schedule.Clock;

/**
 * This class is to be used for serializing the data collection.
 */
public class NetworkTrafficSerializer {
    /**
     * 1024 * 1024 * 512 = 536870912 bytes, which is 512 MiB.
     */
    private static final int MAX_FILE_SIZE_BYTES = 1024 * 1024 * 512;
    private final Logger logger;
    private final Clock clock;
    private final TrafficSnapshotStore storage;
    private final File logFile;

    @Inject
    public NetworkTrafficSerializer(Logger logger,
                                    Clock clock,
                                    TrafficSnapshotStore storage,
                                    UidResolver uidResolver) {
        this.logger = logger;
        this.clock = clock;
        this.storage = storage;
        // The path is built by plain concatenation, so the log directory string must end with a
        // separator.
        this.logFile = new File(uidResolver.getLogDirectory() + "trafficlogs.txt");
    }

    /**
     * Pattern output looks like "5 Mar 02:07 PM": day, abbreviated month, 12-hour time and an
     * AM/PM marker.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM hh:mm aaa");
    /**
     * Time of the last written record; it starts at zero, so nextTimestamp waits only when the
     * clock repeats the previous record's millisecond.
     */
    private long lastTimestamp;

    /**
     * Serializes the per-package traffic of a snapshot into a {@link CollectedData} object.
     *
     * @return Collected data.
     */
    public CollectedData serialize(TrafficSnapshot snapshot, CollectionRequest request) throws IOException {
        logger.debug("[NetworkTrafficSerializer][serializeCollectedData], Type:%s", request);
        CollectedData collectedData = new CollectedData();
        int count = 0;
        final Map<String, TrafficCounters> trafficByPackage = aggregateByPackage(snapshot);
        // The header line is written only when at least one package has traffic.
        if (trafficByPackage.size() > 0) {
            ArrayList<String> entries = new ArrayList<>();
            entries.add(dateFormat.format(System.currentTimeMillis()) + " Cellular data recorded, Starting serialization now");
            appendToLog(entries);
        }
        List<String> entries = new ArrayList<>();
        // HashMap iteration order, so packages come out in no fixed order.
        for (Map.Entry<String, TrafficCounters> entry : trafficByPackage.entrySet()) {
            logger.info("[NetworkTrafficSerializer][serializeCollectedData] Package name:%s , Value:%s ", entry.getKey(),
                         entry.getValue());
            entries.add("Package name: " + entry.getKey() + ", Value: " + entry.getValue());
            collectedData.append(serializePackage(entry.getKey(), entry.getValue(), request));
            count++;
        }
        // Called even when there are no packages, in which case the list is empty.
        appendToLog(entries);
        // Size is checked after this call's appends, so the file can pass the limit by one batch
        // before it is renamed.
        if (logFile.length() > MAX_FILE_SIZE_BYTES) {
            boolean isRenamed = logFile.renameTo(new File(logFile.getParentFile(), "trafficlogs1.txt"));
            logger.info("[NetworkTrafficSerializer][serializeCollectedData] traffic logs file renamed %s",isRenamed);
        }
        logger.info("[NetworkTrafficSerializer][serializeCollectedData] count[%s] records have been collected", count);
        return collectedData;
    }

    @Deprecated
    protected void appendToLog(List<String> entries) throws IOException {
        LogFileWriter.appendLines(entries, logFile);
    }

    /**
     * For each record in snapshot aggregate data by package name
     *
     * @param snapshot data to aggregate
     */
    @Deprecated
    final Map<String, TrafficCounters> aggregateByPackage(TrafficSnapshot snapshot) {
        // Initial capacity is the number of UIDs, which is an upper bound on the number of
        // packages.
        Map<String, TrafficCounters> aggregated = new HashMap<String, TrafficCounters>(snapshot.getEntries().size());

        for (Map.Entry<Integer, TrafficCounters> entry : snapshot.getEntries().entrySet()) {
            int uid = entry.getKey();
            TrafficCounters value = entry.getValue();
            long total = value.getTotalBytes();
            // UIDs whose total is zero or less are skipped entirely and produce no record, not
            // even a zero one.
            if (total > 0) {
                String packageName = storage.getPackageName(uid);
                // Several UIDs can resolve to one package name: UID counters of 100 rx/20 tx and 5
                // rx/5 tx under the same name give a single entry of 105/25.
                if (aggregated.containsKey(packageName)) {
                    TrafficCounters snapshotCounters = aggregated.get(packageName);
                    logger.debug("[dc][NetworkTrafficSerializer] combining data for package: %s: [%d][%d]", packageName, value.getRxBytes(),
                                 value.getTxBytes());
                    value = value.add(snapshotCounters);
                }
                aggregated.put(packageName, value);
            }
        }
        return aggregated;
    }

    @Deprecated
    protected long nextTimestamp() {
        long now;
        // Spins, yielding between reads, until the clock reading differs from the previous
        // record's time, so consecutive records never share a millisecond.
        do {
            now = clock.currentTimeMillis();
            if (lastTimestamp == now) {
                Thread.yield();
            }
        } while (lastTimestamp == now);
        return now;
    }

    private CollectedData serializePackage(String packageName, TrafficCounters value, CollectionRequest request) throws IOException {
        CollectedData collectedData = new CollectedData();
        long timestamp = nextTimestamp();
        long rx = value.getRxBytes();
        long tx = value.getTxBytes();

        writeRecord(collectedData, timestamp, rx, tx, request, packageName);

        logger.debug("[dc][NetworkTrafficSerializer] collected [%s] rx[%s] tx[%s] time[%s]", packageName, rx, tx, timestamp);

        // Updated only after the record is written, so the next package's timestamp is compared
        // against this one.
        lastTimestamp = timestamp;
        return collectedData;
    }

    private static void writeRecord(CollectedData collectedData, long timestamp, long rx, long tx, CollectionRequest request, String packageName) throws IOException {
        // Wire order is timestamp, tx, rx (tx comes before rx, unlike the parameters), the
        // request's DS value as an int, the request name, then the package name; a reader must
        // follow this order.
        ProtocolWriter.writeTimestamp(timestamp, collectedData);
        collectedData.writeLong(tx);
        collectedData.writeLong(rx);
        collectedData.writeInt(request.toDsValue());
        collectedData.writeString(request.name());
        collectedData.writeString(packageName);
    }

}
