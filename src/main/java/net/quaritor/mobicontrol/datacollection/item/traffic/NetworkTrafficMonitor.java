/*
 * Base class for traffic monitors that follow connectivity broadcasts and, while a tracked network
 * is current, calculate traffic diffs on a single background thread every two minutes. start runs
 * setUp, unless the monitor is already registered: setUp clears the recorded request, registers a
 * connectivity receiver and listens for the shutdown message. Each connectivity change reaches
 * onNetworkChanged, which either initializes collection for a first tracked request or dispatches
 * cellular and tethering connects and disconnects to overridable hooks, then records the new
 * request. collect serves data from the snapshot provider regardless of this state; stop
 * unregisters the messages, stops the timer, clears snapshots and releases the receiver.
 */
package net.quaritor.mobicontrol.datacollection.item.traffic;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.quaritor.comm.data.CollectedData;
import net.quaritor.mobicontrol.annotation.Deprecated;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.DeviceFeature;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.datacollection.CollectionException;
import net.quaritor.mobicontrol.datacollection.item.traffic.snapshot.SnapshotStore;
import net.quaritor.mobicontrol.datacollection.item.traffic.snapshot.TrafficCollectionSource;
import net.quaritor.mobicontrol.datacollection.item.traffic.policy.TrafficPolicy;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.CollectionRequest;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.NetworkChangeBroadcastReceiver;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.NetworkChangeListener;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficEventSource;
import net.quaritor.mobicontrol.datacollection.item.traffic.helpers.TrafficSnapshotProvider;
import net.quaritor.mobicontrol.schedule.ScheduleListener;

import org.jetbrains.annotations.NotNull;

@DeviceFeature
public abstract class NetworkTrafficMonitor implements TrafficCollector, NetworkChangeListener {
    /**
     * 120000 ms is two minutes, used both as the first delay and as the gap between runs.
     */
    private static final long COLLECTION_INTERVAL_MS = 120000;

    private final MessageBus eventBus;
    private final Logger logger;
    private final Context context;
    private final String tag;
    /**
     * Set by registerForMessages and cleared by unregisterFromMessages; start uses it to reject a
     * second start, and it also serves as the "is running" flag.
     */
    private boolean listenerRegistered;
    private final TrafficSnapshotProvider snapshotProvider;
    private final ConnectivityManager connectivityManager;
    private final TrafficEventSource eventSource;
    private NetworkChangeBroadcastReceiver networkReceiver;
    private final TrafficCollectionSource collectionSource;
    /**
     * Null until the first startTimer; each startTimer replaces it, and stopTimer shuts it down.
     */
    private ScheduledExecutorService executor;

    /**
     * Null means collection is not initialized, so the next connectivity change takes the
     * initialization path; otherwise it holds the request recorded after the last handled change.
     */
    private CollectionRequest currentRequest;

    NetworkTrafficMonitor(Context context,
                          TrafficEventSource eventSource,
                          MessageBus eventBus,
                          TrafficSnapshotProvider snapshotProvider,
                          TrafficCollectionSource collectionSource,
                          Logger logger) {
        this.context = context;
        this.eventSource = eventSource;
        this.eventBus = eventBus;
        this.collectionSource = collectionSource;
        this.snapshotProvider = snapshotProvider;
        this.logger = logger;
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Simple name of the concrete subclass, used as the prefix in log lines.
        this.tag = getClass().getSimpleName();
        this.listenerRegistered = false;
    }

    @Override
    public final synchronized void start(CollectionRequest request, ScheduleListener listener) {
        // A second start while still registered only logs an error; stop must run first to clear
        // the flag.
        if (listenerRegistered) {
            logger.error(String.format(
                    "[%s][start] Not expected state. Data Traffic Monitor should not be started twice or more", tag));
        } else {
            logger.debug("[dc][%s][start]init and  listenerRegistered[%s]", tag, listenerRegistered);
            setUp();
        }
    }

    protected void setUp() {
        // Clearing the request makes the first connectivity broadcast after start go through
        // initializeSnapshot.
        setCurrentRequest(null);
        registerReceiver();
        registerForMessages();
    }

    protected void flushSnapshot() {
        // Default first step once a tracked network appears; subclasses may replace it, as
        // GenericNetworkTrafficProcessMonitor does with storeSnapshot.
        getSnapshotStore().calculateDiff();
    }

    protected void startTimer() {
        Runnable collectTask = new Runnable() {
            @Override
            public void run() {
                logger.debug(String
                        .format("[%s.Runnable][run] collecting data usage from repeating runnable task", tag));
                collectIfActive();
            }
        };

        // A single thread with a fixed delay, timed from the end of each run, keeps periodic
        // collections from overlapping. A timer still running is stopped first.
        stopTimer();
        // With the default interval, the first collection runs two minutes after this call, and
        // each later run starts two minutes after the previous one ends.
        executor = Executors.newScheduledThreadPool(1);
        final long intervalMillis = getIntervalMillis();
        executor.scheduleWithFixedDelay(
                collectTask,
                intervalMillis,
                intervalMillis,
                TimeUnit.MILLISECONDS);

        logger.debug("[%s][configureTimerToCollectDataUsageRegularly] started internal data collection thread", tag);
    }

    /**
     * Public and overridable, so a subclass can change the period; startTimer reads it each time a
     * timer starts.
     */
    public long getIntervalMillis() {
        return COLLECTION_INTERVAL_MS;
    }

    protected void stopTimer() {
        logger.debug("[%s][stopTimerToCollectDataUsage] stopping internal data collection thread", tag);

        if (executor != null) {
            // shutdownNow cancels pending runs and interrupts a running one; the field keeps its
            // reference, and shutting down an already stopped executor again has no further
            // effect.
            executor.shutdownNow();
        }
    }

    @Override
    public final synchronized void stop() {
        logger.debug("[%s][stop] listenerRegistered[%s]",
                tag,
                listenerRegistered);
        // Order: message listeners are removed, then the timer is stopped, then stored snapshots
        // are cleared, and last the onStopped hook runs.
        unregisterFromMessages();
        stopTimer();
        clearSnapshots();
        // The base onStopped unregisters the receiver, so an override must call super.
        onStopped();
    }

    protected void onStopped() {
        unregisterReceiver();
    }

    protected void registerReceiver() {
        // A fresh receiver is made for each registration, with this object passed to it as its
        // NetworkChangeListener.
        networkReceiver = new NetworkChangeBroadcastReceiver();
        networkReceiver.registerListener(this);
        // Subscribes to the system CONNECTIVITY_ACTION broadcast.
        context.registerReceiver(networkReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        logger.debug("[%s][registerReceiver] network change receiver registered", tag);
    }

    private void unregisterReceiver() {
        // Expects registerReceiver to have run since the last unregister, since it uses the
        // receiver created there.
        networkReceiver.unregisterListener(this);
        context.unregisterReceiver(networkReceiver);
        logger.debug("[%s][deregisterReceiver] network change receiver unregistered", tag);
    }

    @Override
    public synchronized CollectedData collect(CollectionRequest request) throws CollectionException {
        logger.debug("[%s] collectUsage [%s]", tag, request);

        // Delegates fully to the snapshot provider; the result does not depend on whether the
        // monitor is started.
        return snapshotProvider.collect(request);
    }

    /**
     * Called from the timer thread and from subclass shutdown handling; because it is
     * synchronized, it never overlaps onNetworkChanged or collect on the same instance.
     */
    @Deprecated
    public synchronized void collectIfActive() {
        if (isCollectionAllowed()) {
            getSnapshotStore().calculateDiff();
        }
    }

    protected boolean isCollectionAllowed() {
        // The base check uses the last recorded request, not the live network; subclasses may
        // override it.
        return TrafficPolicy.isTrackedNetwork(currentRequest);
    }

    @Override
    public final void receive(Message message) {
        logger.debug("[%s][receive] message:%s", tag, message.getDestination());

        // Only this destination triggers an action; any other message is logged and ignored.
        if (message.isSameDestination("net.quaritor.mobicontrol.lifecycle.shutdown")) {
            onShutdown();
        }
    }

    protected void onShutdown() {
        // Stops only the periodic collection; the receiver and the message listeners stay
        // registered until stop.
        stopTimer();
    }

    protected MessageBus getEventBus() {
        return eventBus;
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * Every write to currentRequest goes through this method.
     */
    private synchronized void setCurrentRequest(CollectionRequest request) {
        this.currentRequest = request;
    }

    @NotNull
    SnapshotStore getSnapshotStore() {
        return collectionSource;
    }

    private void registerForMessages() {
        // The flag guard keeps a repeated call from registering the listeners twice.
        if (!listenerRegistered) {
            for (String msg : getShutdownMessages()) {
                getEventBus().registerListener(msg, this);
            }

            listenerRegistered = true;
        }
    }

    private void unregisterFromMessages() {
        if (listenerRegistered) {
            for (String msg : getShutdownMessages()) {
                getEventBus().unregisterListener(msg, this);
            }

            listenerRegistered = false;
        }
    }

    /**
     * The same array drives both registration and unregistration, so an override must return the
     * same destinations on every call.
     */
    protected String[] getShutdownMessages() {
        return new String[]{"net.quaritor.mobicontrol.lifecycle.shutdown"};
    }

    private void clearSnapshots() {
        snapshotProvider.clear();
    }

    synchronized boolean isListenerRegistered() {
        return listenerRegistered;
    }

    @Override
    public synchronized void onNetworkChanged(NetworkInfo networkInfo) {
        // The new request comes from the event source, not from networkInfo; networkInfo only
        // decides which branch runs.
        final CollectionRequest newRequest = eventSource.getCurrentNetwork();
        getLogger().debug("[%s][handleIntent] curNet:%s, newNet:%s", tag, currentRequest, newRequest);
        // Example: right after start currentRequest is null, so the first broadcast only tries to
        // initialize; if the policy does not track that network, the request stays null and the
        // next broadcast tries again.
        if (currentRequest == null) {
            initializeSnapshot(newRequest);
        } else {
            handleNetworkChange(networkInfo, newRequest);
        }
    }

    private void initializeSnapshot(CollectionRequest newRequest) {
        // The order is flush, then start the timer, then record the request; the method runs under
        // the onNetworkChanged lock, so no other broadcast can interleave.
        if (TrafficPolicy.isTrackedNetwork(newRequest)) {
            logger.debug("[%s][initializeCollection] Initialize TEM collection:%s", tag, newRequest);
            flushSnapshot();
            startTimer();
            setCurrentRequest(newRequest);
        } else {
            logger.debug("[%s][initializeCollection] Don't initialize TEM as current network type is %s", tag, newRequest);
        }
    }

    private void handleNetworkChange(NetworkInfo networkInfo, CollectionRequest newRequest) {
        // The broadcast may carry no NetworkInfo, so the active network from ConnectivityManager
        // is used instead.
        if (networkInfo == null) {
            getLogger().info("[%s][onNetworkChange] null networkInfo extras. Get from ConnectivityManager", tag);
            networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                // No network is active either: nothing connected or disconnected to act on.
                setCurrentRequest(newRequest);
                return;
            }
        }

        getLogger().debug("[%s][onNetworkChange] type:%s(%s) : %s ", tag,
                networkInfo.getType(),
                networkInfo.getTypeName(),
                networkInfo.getState());

        // At most one branch runs, chosen by type and state: TYPE_MOBILE with CONNECTED calls
        // onCellularConnected and restarts the timer, while TYPE_WIFI in any state matches no
        // branch and only records the new request.
        if (isCellularConnected(networkInfo)) {
            onCellularConnected();
            startTimer();

            logger.debug("[%s][onNetworkChange] mobile turned on, starting internal collection thread", tag);
        } else if (isCellularDisconnected(networkInfo)) {
            onCellularDisconnected();
            stopTimer();
            setCurrentRequest(null);

            logger.debug("[%s][onNetworkChange] mobile turned off, stopping internal collection thread", tag);
        } else if (isTetheringConnected(networkInfo)) {
            onTetheringConnected();
        } else if (isTetheringDisconnected(networkInfo)) {
            onTetheringDisconnected();
        }
        // Every path that reaches this line ends with the new request recorded, whichever branch
        // ran.
        setCurrentRequest(newRequest);
    }

    /**
     * Both type and state must match; states such as CONNECTING or SUSPENDED match none of these
     * four helpers.
     */
    private static boolean isCellularConnected(NetworkInfo networkInfo) {
        return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                && NetworkInfo.State.CONNECTED == networkInfo.getState();
    }

    private static boolean isCellularDisconnected(NetworkInfo networkInfo) {
        return networkInfo.getType() == ConnectivityManager.TYPE_MOBILE
				&& NetworkInfo.State.DISCONNECTED == networkInfo.getState();
    }

    private static boolean isTetheringConnected(NetworkInfo networkInfo) {
        return ConnectivityManager.TYPE_MOBILE_DUN == networkInfo.getType()
                && NetworkInfo.State.CONNECTED == networkInfo.getState();
    }

    private static boolean isTetheringDisconnected(NetworkInfo networkInfo) {
        return ConnectivityManager.TYPE_MOBILE_DUN == networkInfo.getType()
                && NetworkInfo.State.DISCONNECTED == networkInfo.getState();
    }

    /**
     * The base version of this hook only logs; GenericNetworkTrafficProcessMonitor overrides it to
     * calculate a diff.
     */
    protected void onCellularDisconnected() {
        logger.debug("[%s][handleCellularDisconnected] don't calculate data when cellular is disconnected", tag);
    }

    /**
     * Private, so unlike the other hooks, subclasses cannot change the tethering-connected
     * reaction.
     */
    private void onTetheringConnected() {
        logger.debug("[%s][handleTetheringConnected] tethering turned on. Calculating diff", tag);
        getSnapshotStore().calculateDiff();
    }

    protected void onTetheringDisconnected() {
        logger.debug("[%s][handleTetheringDisconnected] don't calculate data when tethering is disconnected", tag);
    }

    /**
     * Default reaction to cellular coming up; handleNetworkChange restarts the timer right after
     * this call.
     */
    protected void onCellularConnected() {
        logger.debug("[%s][updateSnapshotWhenCellularTurnsOn] cellular turned on. Calculating diff", tag);
        getSnapshotStore().calculateDiff();
    }
}
