/*
 * Updates Play Services and reports one outcome to a WorkingEnvironmentCallback.
 * updatePlayServices registers a session callback on the main looper and collects any existing
 * install sessions for com.google.android.gms. If it finds none, it binds to the Play Store's
 * package update service, and the connection hands the binder to callPackageUpdateService on the
 * scheduler, which requests the update and unbinds. The tracked sessions then decide the outcome
 * through onFinished, while three scheduled timeouts race with them. success and failure share the
 * updateComplete flag, so once either has run, later calls do nothing and the callback hears one
 * result.
 */
package com.google.android.apps.work.dpcsupport;

import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.finsky.services.IPackageUpdateService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Uses {@link IPackageUpdateService} to update Play Services. The update is reported as failed if
 * it has not completed after {@link #PLAY_SERVICES_UPDATE_TIMEOUT_MS} milliseconds.
 */
class PlayServicesUpdater {

    /**
     * Overall limit of 20 hours, scheduled as soon as the update starts; it fails the update
     * unless an outcome was already reported.
     */
    @VisibleForTesting
    static final long PLAY_SERVICES_UPDATE_TIMEOUT_MS = HOURS.toMillis(20L);
    /**
     * Limit of 30 seconds after the service call for a Play Services install session to appear; it
     * is checked against playServicesSessions.
     */
    @VisibleForTesting
    static final long PLAY_SERVICES_SESSION_TIMEOUT_MS = SECONDS.toMillis(30L);

    /**
     * Sent as true in the request bundle passed to updatePackage.
     */
    private static final String KEY_UNAUTHENTICATED = "unauthenticated";
    /**
     * Read from the service's result bundle; if the key is missing, the request counts as not
     * started.
     */
    private static final String KEY_SUCCESS = "success";


    /**
     * Limit of 10 seconds for the bind to reach onServiceConnected; it is detected through
     * serviceConnected.
     */
    private static final long PACKAGE_UPDATE_SERVICE_CONNECTION_TIMEOUT_MS = SECONDS.toMillis(10L);

    @VisibleForTesting
    static final String PACKAGE_UPDATE_SERVICE_INTENT =
            "com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE";

    /**
     * Session ids of Play Services installs. It is synchronized because onCreated adds to it on
     * the main looper while scheduler tasks read and remove from it.
     */
    private final List<Integer> playServicesSessions =
            Collections.synchronizedList(new ArrayList<Integer>());
    private final Context context;
    private final ScheduledExecutorService scheduler;
    private final PackageInstaller packageInstaller;
    private final PackageInstaller.SessionCallback sessionCallback = new InstallSessionCallback();

    /**
     * Set by callPackageUpdateService before the request, so the connection timeout stays silent
     * once the binder arrived.
     */
    private boolean serviceConnected = false;
    /**
     * Guards success and failure so the callback and the unregistering run at most once.
     */
    private boolean updateComplete = false;

    private WorkingEnvironmentCallback callback;

    PlayServicesUpdater(Context context, ScheduledExecutorService scheduler) {
        this.context = context;
        this.scheduler = scheduler;
        packageInstaller = context.getPackageManager().getPackageInstaller();
    }

    /**
     * Update Play Services.
     *
     * @param callback The callback that will be notified when the Play Services update completes.
     */
    @WorkerThread
    void updatePlayServices(WorkingEnvironmentCallback callback) {
        // Stored first, because the timeout and session callbacks scheduled below may report
        // through it.
        this.callback = callback;
        activateTimeout();
        // The callback is registered before the scan, so sessions created after the scan are still
        // caught by onCreated.
        packageInstaller.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
        // Check for any ongoing sessions for Play Services.
        for (PackageInstaller.SessionInfo session : packageInstaller.getAllSessions()) {
            if ("com.google.android.gms".equals(session.getAppPackageName())) {
                playServicesSessions.add(session.getSessionId());
            }
        }
        // An update is requested only when no Play Services session is already running; an
        // existing session is simply followed.
        if (playServicesSessions.isEmpty()) {
            Intent intent = new Intent(PACKAGE_UPDATE_SERVICE_INTENT);
            intent.setPackage("com.android.vending");
            ServiceConnection serviceConnection = new PackageUpdateServiceConnection();
            // If binding fails, failure is reported at once; the connection timeout below still
            // runs but then has no effect.
            if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                Log.e("dpcsupport", "Unable to connect to service");
                failure(Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
            }
            activateServiceConnectionTimeout();
        }
    }

    @WorkerThread
    private void callPackageUpdateService(ServiceConnection serviceConnection, IBinder iBinder) {
        IPackageUpdateService packageUpdateService =
                IPackageUpdateService.Stub.asInterface(iBinder);
        serviceConnected = true;
        try {
            Bundle configData = new Bundle();
            configData.putBoolean(KEY_UNAUTHENTICATED, true);
            Bundle result;
            try {
                result = packageUpdateService.updatePackage("com.google.android.gms", configData);
            } finally {
                // Unbound as soon as the request returns or throws. From here, progress is
                // followed only through install sessions.
                context.unbindService(serviceConnection);
            }
            // A result without the success key, or with false, means the update never started.
            if (!result.getBoolean(KEY_SUCCESS, false)) {
                Log.e("dpcsupport", "Play services update failed to start.");
                failure(Error.PLAY_SERVICES_UPDATE_FAILED_TO_START);
            }
        } catch (Exception e) {
            Log.e("dpcsupport", "Failure in package update service.", e);
            failure(Error.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
        }

        // Scheduled even after a failure above; in that case it does nothing because
        // updateComplete is already set.
        activateSessionCreatedTimeout();
    }

    private void activateTimeout() {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                failure(Error.PLAY_SERVICES_UPDATE_TIMEOUT);
            }
        }, PLAY_SERVICES_UPDATE_TIMEOUT_MS, MILLISECONDS);
    }

    private void activateServiceConnectionTimeout() {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (!serviceConnected) {
                    Log.e("dpcsupport", "Timed out while connecting to service.");
                    failure(Error.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
                }
            }
        }, PACKAGE_UPDATE_SERVICE_CONNECTION_TIMEOUT_MS, MILLISECONDS);
    }

    private void activateSessionCreatedTimeout() {
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (playServicesSessions.isEmpty()) {
                    failure(Error.PLAY_SERVICES_SESSION_NOT_FOUND);
                }
            }
        }, PLAY_SERVICES_SESSION_TIMEOUT_MS, MILLISECONDS);
    }

    private void success() {
        if (!updateComplete) {
            Log.i("dpcsupport", "Play services successfully updated.");
            updateComplete = true;
            packageInstaller.unregisterSessionCallback(sessionCallback);
            callback.onSuccess();
        }
    }

    private void failure(Error error) {
        if (!updateComplete) {
            updateComplete = true;
            packageInstaller.unregisterSessionCallback(sessionCallback);
            callback.onFailure(error);
        }
    }

    private class InstallSessionCallback extends PackageInstaller.SessionCallback {
        @Override
        public void onCreated(int sessionId) {
            // getSessionInfo can return null, so the null check keeps vanished sessions out of the
            // list.
            PackageInstaller.SessionInfo session = packageInstaller.getSessionInfo(sessionId);
            if (session != null && "com.google.android.gms".equals(session.getAppPackageName())) {
                playServicesSessions.add(sessionId);
            }
        }

        @Override
        public void onBadgingChanged(int sessionId) {}

        @Override
        public void onActiveChanged(int sessionId, boolean active) {}

        @Override
        public void onProgressChanged(int sessionId, float progress) {
            if (playServicesSessions.contains(sessionId)) {
                Log.i("dpcsupport", "Play services update progress: " + progress);
            }
        }

        @Override
        public void onFinished(final int sessionId, final boolean success) {
            // The outcome is decided on the scheduler, the same executor that runs the timeouts.
            scheduler.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (playServicesSessions.contains(sessionId)) {
                                // Integer.valueOf makes this call remove(Object); remove(5) with a
                                // bare int would remove index 5 instead of session id 5.
                                playServicesSessions.remove(Integer.valueOf(sessionId));
                                if (success) {
                                    success();
                                } else {
                                    failure(Error.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
                                }
                            }
                        }
                    });
        }
    }

    private class PackageUpdateServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, final IBinder binder) {
            // onServiceConnected arrives on the main thread, so the blocking service call is moved
            // to the scheduler to match its @WorkerThread annotation.
            scheduler.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            callPackageUpdateService(PackageUpdateServiceConnection.this, binder);
                        }
                    });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; the outcome is left to the install sessions and the timeouts.
            Log.e("dpcsupport", "Service has been disconnected");
        }
    }
}
