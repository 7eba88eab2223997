/*
 * Serves SdCardManager through the platform's hidden mount service. init looks the service up
 * once, registers a listener on it and caches both. Almost every method calls init first, and
 * release unregisters and clears the service so a later call starts over. Subclasses rebuild the
 * shared mount list in refresh(true), and the volume queries read copies of it. Each service event
 * schedules a refresh on the scheduler's handler, which rebuilds the list and then calls the
 * listeners.
 */
package net.quaritor.mobicontrol.sdcard;

import android.app.ActivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.storage.IMountService;
import android.os.storage.IMountServiceListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.schedule.ScheduleListener;
import net.quaritor.mobicontrol.scheduler.Scheduler;

/**
 * Volumes through the device's mount service. Subclasses build the mount list in refresh for the
 * service calls their platform has; a state change the service reports reaches the listeners
 * after a short delay, once the mount list is rebuilt.
 */
public abstract class SdCardManagerBase extends NullSdCardManager {
    /**
     * Milliseconds between a mount service event and the refresh it schedules.
     */
    private static final long REFRESH_DELAY = 500;
    /**
     * Milliseconds slept between state reads in awaitState; the 1000 ms unmount wait allows about
     * 50 re-reads.
     */
    private static final long POLL_INTERVAL = 20;

    private final ActivityManager activityManager;
    private final Logger logger;
    private final Scheduler scheduler;
    /**
     * Rebuilt by subclasses through getMountList; getMounts hands out only copies.
     */
    private final List<SdCardVolume> mountList = new ArrayList<>();
    /**
     * Copy-on-write, so notifyListeners iterates a snapshot and a listener may add or remove
     * listeners during its own callback.
     */
    private final List<SdCardListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set by init and cleared by release; while it is set, init returns at once.
     */
    private IMountService service;
    private IMountServiceListener mountListener;

    protected SdCardManagerBase(final ActivityManager activityManager, final Logger logger, final Scheduler scheduler) {
        this.activityManager = activityManager;
        this.logger = logger;
        this.scheduler = scheduler;
    }

    protected Object getService() {
        return service;
    }

    protected Logger getLogger() {
        return logger;
    }

    /**
     * The live list, not a copy; subclasses rebuild it in refresh.
     */
    protected List<SdCardVolume> getMountList() {
        return mountList;
    }

    protected File getStorage() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    public synchronized void init() throws SdCardException {
        if (service != null) {
            return;
        }
        // Looked up by name through the hidden ServiceManager; a null binder means the service is
        // not registered.
        final IBinder binder = ServiceManager.getService("mount");
        if (binder == null) {
            throw new SdCardException("mount service not available");
        }
        service = IMountService.Stub.asInterface(binder);
        // Each successful init makes a new listener stub, so after release a second init registers
        // a fresh one.
        mountListener = getMountListener();
        try {
            service.registerListener(mountListener);
        } catch (final RemoteException e) {
            throw new SdCardException("cannot listen to the mount service", e);
        }
    }

    /**
     * Makes sure the service is there; subclasses rebuild the mount list when force is set.
     */
    protected boolean refresh(final boolean force) throws SdCardException {
        init();
        // init either throws or leaves service set, so this is true here; the base ignores force.
        return service != null;
    }

    @Override
    public synchronized List<SdCardVolume> getMounts() throws SdCardException {
        // Runs under the instance lock, so two getMounts calls never rebuild and copy the list at
        // the same time.
        refresh(true);
        return new ArrayList<>(mountList);
    }

    /** The volume at the primary storage path, else the first one. */
    @Override
    public SdCardVolume getPrimaryMount() throws SdCardException {
        final List<SdCardVolume> mounts = getMounts();
        for (final SdCardVolume mount : mounts) {
            if (mount.getPath().equals(getStorage())) {
                return mount;
            }
        }
        // With no path match this falls back to the first volume; an empty list gives null.
        return mounts.isEmpty() ? null : mounts.get(0);
    }

    @Override
    public SdCardState getState(final File path) throws SdCardException {
        init();
        try {
            // Read fresh from the service on every call; a null or unrecognised state string
            // becomes SD_CARD_UNKNOWN.
            return SdCardStateConverter.fromString(service.getVolumeState(path.getPath()));
        } catch (final RemoteException e) {
            throw new SdCardException(e);
        }
    }

    @Override
    public boolean isMounted(final File path) throws SdCardException {
        return getState(path) == SdCardState.SD_CARD_MOUNTED;
    }

    @Override
    public boolean isReadOnly(final File path) throws SdCardException {
        return getState(path) == SdCardState.SD_CARD_MOUNTED_READ_ONLY;
    }

    @Override
    public SdCardResult getMountResult(final File path) throws SdCardException {
        init();
        try {
            return toResultCode(service.mountVolume(path.getPath()));
        } catch (final RemoteException e) {
            throw new SdCardException(e);
        }
    }

    @Override
    public SdCardResult getUnmountResult(final File path) throws SdCardException {
        unmount(path, false);
        // Judged by a state read after unmount's wait: anything other than SD_CARD_MOUNTED counts
        // as SUCCEEDED.
        return isMounted(path) ? SdCardResult.SD_CARD_RESULT_FAILED : SdCardResult.SD_CARD_RESULT_SUCCEEDED;
    }

    /**
     * A forced unmount first stops the processes that use the volume.
     */
    @Override
    public void unmount(final File path, final boolean force) throws SdCardException {
        init();
        try {
            if (force) {
                killStorageUsers(path);
            }
            // The state before the request, kept so awaitState can see it change. For example, an
            // old state of MOUNTED waits until a read differs or 1000 ms pass.
            final SdCardState old = getState(path);
            service.unmountVolume(path.getPath(), force, false);
            awaitState(path, old, 1000);
        } catch (final RemoteException e) {
            throw new SdCardException(e);
        }
    }

    private void killStorageUsers(final File path) throws RemoteException {
        // Pids the service reports as holding the volume. Each is matched against the running app
        // processes by pid, and every match is passed to killProcess by name.
        final int[] users = service.getStorageUsers(path.getPath());
        final List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // If either list is missing, nothing is stopped and the unmount still goes ahead.
        if (users == null || processes == null) {
            return;
        }
        for (final int pid : users) {
            for (final ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    killProcess(activityManager, process.processName);
                }
            }
        }
    }

    /**
     * Waits up to the timeout for the volume to leave the given state.
     */
    protected SdCardState awaitState(final File path, final SdCardState old, final long timeoutMillis) throws SdCardException {
        // For example, a clock at 10000 and a timeout of 1000 give a deadline of 11000. The state
        // is then read every 20 ms until it leaves old or the clock passes the deadline.
        final long deadline = scheduler.currentTimeMillis() + timeoutMillis;
        SdCardState state = getState(path);
        // On timeout the last read, still equal to old, is returned; no exception is thrown.
        while (state == old && scheduler.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(POLL_INTERVAL);
            } catch (final InterruptedException e) {
                // Keeps the interrupt flag set for the caller and returns the last state read.
                Thread.currentThread().interrupt();
                break;
            }
            state = getState(path);
        }
        return state;
    }

    @Override
    public void refreshState() throws SdCardException {
        refresh(true);
        // Listeners run only after the rebuild returns; if refresh throws, no listener is told.
        notifyListeners();
    }

    @Override
    public void addListener(final SdCardListener listener) throws SdCardException {
        // Duplicates are kept and then called once each per change; remove drops one occurrence.
        listeners.add(listener);
    }

    @Override
    public void removeListener(final SdCardListener listener) throws SdCardException {
        listeners.remove(listener);
    }

    protected void notifyListeners() {
        for (final SdCardListener listener : listeners) {
            listener.onSdCardStateChanged();
        }
    }

    @Override
    public synchronized void release() throws SdCardException {
        if (service != null) {
            try {
                service.unregisterListener(mountListener);
            } catch (final RemoteException e) {
                throw new SdCardException(e);
            } finally {
                // Cleared even when unregistering fails, so the next init looks the service up
                // again.
                service = null;
            }
        }
    }

    @Override
    public boolean isEmulated(final File path) throws SdCardException {
        // Needs an exact File.equals match against a listed volume path; any other path, a
        // subdirectory included, gives false.
        for (final SdCardVolume mount : getMounts()) {
            if (mount.getPath().equals(path)) {
                return mount.isEmulated();
            }
        }
        return false;
    }

    @Override
    public boolean isRemovable(final File path) throws SdCardException {
        for (final SdCardVolume mount : getMounts()) {
            if (mount.getPath().equals(path)) {
                return mount.isRemovable();
            }
        }
        return false;
    }

    @Override
    public boolean hasMountedVolumes() throws SdCardException {
        for (final SdCardVolume mount : getMounts()) {
            if (mount.isMounted()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void enableUsbShare() throws SdCardException {
        setUsbShare(true);
    }

    @Override
    public void disableUsbShare() throws SdCardException {
        setUsbShare(false);
    }

    private void setUsbShare(final boolean enabled) throws SdCardException {
        init();
        try {
            service.setUsbMassStorageEnabled(enabled);
        } catch (final RemoteException e) {
            throw new SdCardException(e);
        }
    }

    @Override
    public boolean isUsbShareEnabled() throws SdCardException {
        init();
        try {
            return service.isUsbMassStorageEnabled();
        } catch (final RemoteException e) {
            throw new SdCardException(e);
        }
    }

    /**
     * Base mapping turns every code into FAILED; it is protected so a subclass can read the
     * service's codes.
     */
    protected SdCardResult toResultCode(final int resultCode) {
        return SdCardResult.SD_CARD_RESULT_FAILED;
    }

    /**
     * Called once per running process that holds the volume; the base does nothing.
     */
    protected void killProcess(final ActivityManager activityManager, final String process) {
    }

    /**
     * Rebuilds the mount list and tells the listeners, shortly after the service reports a
     * change.
     */
    protected IMountServiceListener getMountListener() {
        return new IMountServiceListener.Stub() {
            @Override
            public void onUsbMassStorageConnectionChanged(final boolean available) {
                scheduleRefresh();
            }

            @Override
            public void onStorageStateChanged(final String path, final String oldState, final String newState) {
                scheduleRefresh();
            }

            @Override
            public void onVolumeStateChanged(final android.os.storage.VolumeInfo vol, final int oldState, final int newState) {
                scheduleRefresh();
            }

            @Override
            public void onVolumeRecordChanged(final android.os.storage.VolumeRecord rec) {
                scheduleRefresh();
            }

            @Override
            public void onVolumeForgotten(final String fsUuid) {
                scheduleRefresh();
            }

            @Override
            public void onDiskScanned(final android.os.storage.DiskInfo disk, final int volumeCount) {
                scheduleRefresh();
            }

            @Override
            public void onDiskDestroyed(final android.os.storage.DiskInfo disk) {
                scheduleRefresh();
            }
        };
    }

    /**
     * Events are not merged: a burst of three events posts three refreshes and three rounds of
     * listener calls.
     */
    private void scheduleRefresh() {
        scheduler.schedule(REFRESH_DELAY, new ScheduleListener() {
            @Override
            public void onSchedule() {
                try {
                    refreshState();
                } catch (final SdCardException e) {
                    // Failures are only logged, and the listeners are not called for this event.
                    logger.error(e, "[SdCardManagerBase][onSchedule] - cannot refresh the volumes");
                }
            }
        });
    }
}
