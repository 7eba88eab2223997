/*
 * Public facade that holds the app's context, admin component and scheduler and hands each request
 * to a new worker object. prepareWorkingEnvironment builds an EnvironmentPreparer and
 * updatePlayServices builds a PlayServicesUpdater. The proxy methods call static methods of
 * ManagedConfigurationsProxyHandler. Nothing else is kept between calls, so each request starts
 * from a fresh worker.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.WorkerThread;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The library's entry point for a device-policy app. The app must be Device Owner, Profile Owner
 * or Device Admin through {@code admin}. Long steps run on {@code scheduler}.
 */
public class DpcSupport {

    private final Context context;
    private final ComponentName admin;
    private final ScheduledExecutorService scheduler;

    public DpcSupport(Context context, ComponentName admin, ScheduledExecutorService scheduler) {
        this.context = context;
        this.admin = admin;
        this.scheduler = scheduler;
    }

    /**
     * Brings the Play Store and Play Services up to date and, if {@code supportWorkAccount}, makes
     * the device ready for a work account. The callback runs on {@code callbackHandler}.
     *
     * @throws IllegalStateException if the app is no admin of any kind.
     */
    @WorkerThread
    public void prepareWorkingEnvironment(WorkingEnvironmentCallback callback,
            Handler callbackHandler, boolean supportWorkAccount) {
        // supportWorkAccount is fixed in the preparer's constructor, so it applies to this one
        // request only.
        new EnvironmentPreparer(context, admin, scheduler, supportWorkAccount)
                .prepareEnvironment(callback, callbackHandler);
    }

    /** Has the Play Store update Play Services. */
    @WorkerThread
    public void updatePlayServices(WorkingEnvironmentCallback callback) {
        new PlayServicesUpdater(context, scheduler).updatePlayServices(callback);
    }

    /** Lets the Play Store set application restrictions through this app's admin. */
    public void enableManagedConfigurationsProxy() {
        // Enabling needs the admin component, while disabling needs only the context.
        ManagedConfigurationsProxyHandler.enable(context, admin);
    }

    public void disableManagedConfigurationsProxy() {
        ManagedConfigurationsProxyHandler.disable(context);
    }
}
