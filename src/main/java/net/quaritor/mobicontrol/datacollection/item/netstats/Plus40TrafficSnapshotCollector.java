/*
 * Reads per-UID received and transmitted byte counts from the platform network statistics service,
 * for either Wi-Fi or all mobile traffic of one subscriber, and feeds them to the
 * SnapshotCollector iteration hooks. open must run first: it builds the template, fetches the
 * summary into stats, and resets the cursor, the reusable entry and the running totals.
 * hasMoreEntries and readNextEntry then walk stats by index, getUid and readCounters read the
 * current row, and accumulate adds each row's counters into totals, which getTotals returns.
 */
package net.quaritor.mobicontrol.datacollection.item.netstats;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.datacollection.item.traffic.model.TrafficCounters;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.SnapshotCollector;

public class Plus40TrafficSnapshotCollector extends SnapshotCollector {
    /**
     * Reusable row holder that readNextEntry refills for each row; open creates it.
     */
    protected NetworkStats.Entry entry;
    private TrafficCounters totals;
    protected NetworkStats stats;
    protected int entryCount;
    private int index;
    private final Logger logger;

    @Inject
    public Plus40TrafficSnapshotCollector(Logger logger) {
        super(logger);
        this.logger = logger;
    }

    @Override
    protected final void open(String subscriberId, int networkType) throws RemoteException {
        NetworkTemplate template = buildTemplate(networkType, subscriberId);

        INetworkStatsService statsService = INetworkStatsService.Stub
                .asInterface(ServiceManager.getService(Context.NETWORK_STATS_SERVICE));

        queryStats(template, statsService);

        // The row count is read once here, and hasMoreEntries compares the cursor against this
        // stored value.
        entryCount = stats.size();
        index = 0;
        entry = new NetworkStats.Entry();

        totals = new TrafficCounters(0, 0);
    }

    protected void queryStats(NetworkTemplate template, INetworkStatsService statsService) throws RemoteException {
        // Passing Long.MIN_VALUE and Long.MAX_VALUE as start and end asks for the widest possible
        // time range, so each row covers all recorded history for its UID.
        stats = statsService.openSession().getSummaryForAllUid(template, Long.MIN_VALUE, Long.MAX_VALUE, false);
    }

    @Override
    protected final boolean hasMoreEntries() {
        return index < entryCount;
    }

    @Override
    protected final void readNextEntry() {
        // getValues fills the passed entry with row index and returns it, so no new object is made
        // per row; the cursor then advances for the next hasMoreEntries check.
        entry = stats.getValues(index, entry);
        index++;
    }

    @Override
    protected final int getUid() {
        return entry.uid;
    }

    @Override
    protected final TrafficCounters readCounters() {
        return new TrafficCounters(entry.rxBytes, entry.txBytes);
    }

    @Override
    protected final void accumulate(TrafficCounters counters) {
        totals = totals.add(counters);
    }

    @Override
    protected final TrafficCounters getTotals() {
        return totals;
    }

    @Override
    protected void cleanup() {
        logger.debug("[Plus40TrafficSnapshotCollector][cleanup] do nothing");
    }

    protected NetworkTemplate buildTemplate(int networkType, String subscriberId) {
        // Only TYPE_WIFI gets the Wi-Fi template; every other type, whatever its value, gets the
        // all-mobile template for the subscriber.
        return (networkType == ConnectivityManager.TYPE_WIFI) ? NetworkTemplate.buildTemplateWifi() : NetworkTemplate
                .buildTemplateMobileAll(subscriberId);
    }
}
