/*
 * Keeps one ApplicationStateWrapper per process in a static field, so the static accessors can
 * reach the application and injector from anywhere. onCreate creates that wrapper once under
 * STATE_LOCK, and every accessor first asserts that it exists. Later lifecycle callbacks are
 * forwarded to it. rollbackAndRestart runs rollback and termination on a background thread, waits,
 * then exits the process. Subclasses supply the wrapper and the lockdown manager.
 */
package net.quaritor.mobicontrol;

import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.google.inject.Injector;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.toggle.ToggleProvider;
import net.quaritor.mobicontrol.toggle.ToggleRouter;
import net.quaritor.mobicontrol.toggle.ToggleSettings;
import net.quaritor.mobicontrol.toggle.ToggleStorage;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.lockdown.LockdownManager;
import net.quaritor.mobicontrol.bootstrap.InjectorCallback;

/**
 * Base application class.
 */
public abstract class BaseApplication extends MultiDexApplication {
    /**
     * Milliseconds passed to Thread.sleep, so the process waits two seconds between posting
     * termination and exiting.
     */
    private static final int PRE_TERMINATE_PROCESS_TIMEOUT = 2000;

    /**
     * Written once by the first onCreate. It is only read or written while STATE_LOCK is held.
     */
    private static ApplicationStateWrapper state;
    private static final Object STATE_LOCK = new Object();

    @Deprecated
    public static Context getContext() {
        // Fails the state assertion if it is called before any application's onCreate has created
        // the wrapper.
        assertState();
        return getState().getApplication();
    }

    public static Injector getInjector() {
        assertState();
        return getState().getInjector();
    }

    public static void getInjectorAsync(final InjectorCallback injectorCallback) {
        assertState();
        Assert.notNull(injectorCallback, "injectorCallback parameter can't be null.");
        getState().getInjectorAsync(injectorCallback);
    }

    public static boolean hasInjector() {
        assertState();
        return getState().hasInjector();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        final Class<? extends BaseApplication> appClass = getClass();
        Log.d("soti", String.format("[%s][onCreate] - begin", appClass));

        // The null check runs under the lock, so only the first onCreate in the process builds and
        // starts the wrapper. Any later call only logs begin and end.
        synchronized (STATE_LOCK) {
            if (state == null) {
                Log.d("soti", String.format("[%s][onCreate] - initializing application...", appClass));
                state = createStateWrapper();
                state.onCreate();
            }
        }

        Log.d("soti", String.format("[%s][onCreate] - end", appClass));
    }

    /**
     * Reads under the same lock as the write in onCreate, so a thread calling this sees the
     * wrapper once it has been assigned.
     */
    private static ApplicationStateWrapper getState() {
        synchronized (STATE_LOCK) {
            return state;
        }
    }

    @Override
    public void onTerminate() {
        Log.d("soti", String.format("[%s][onTerminate] - terminating app...", getClass()));
        super.onTerminate();
        getState().onTerminate();
        Log.d("soti", String.format("[%s][onTerminate] - terminating app - done", getClass()));
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getState().onConfigurationChanged(newConfig);
    }

    /**
     * Rolls back and restarts the application.
     */
    public static void rollbackAndRestart() {
        // Runs on a new thread so the caller is not blocked. Rollback comes first and may wait for
        // the injector. Termination follows, then the sleep, then System.exit(0), which runs even
        // when the sleep is interrupted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    getState().onRollback();
                    getState().onTerminate();
                    Thread.sleep(PRE_TERMINATE_PROCESS_TIMEOUT);
                } catch (final InterruptedException e) {
                    Log.e("soti", String.format("[%s] [rollbackAndRestart] - graceful termination failed!", getClass()), e);
                    // Restores the interrupt flag that catching InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
                Log.i("soti", String.format("[%s] [rollbackAndRestart] - terminating process now...", getClass()));
                System.exit(0);
            }
        }).start();
    }

    /**
     * Settings and storage are both built on this application context and combined by the
     * provider. The router is published through setInstance before it is returned.
     */
    protected ToggleRouter createToggleRouter(final Logger initialLogger) {
        final ToggleSettings toggleSettings = new ToggleSettings(this);
        final ToggleStorage toggleStorage = new ToggleStorage(this);
        final ToggleProvider toggleProvider = new ToggleProvider(toggleSettings, toggleStorage);
        final ToggleRouter toggleRouter = new ToggleRouter(initialLogger, toggleProvider);
        ToggleRouter.setInstance(toggleRouter);
        return toggleRouter;
    }

    private static void assertState() {
        // Checks the state through getState, so the read is done under the lock.
        Assert.checkState(getState() != null, "application state can't be null");
    }

    protected abstract ApplicationStateWrapper createStateWrapper();

    public abstract LockdownManager getLockdownManager();
}
