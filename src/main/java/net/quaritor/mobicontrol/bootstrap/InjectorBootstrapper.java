/*
 * Process-wide singleton that builds the injector on its own thread and publishes it under the
 * object's lock. Each start bumps a generation number, and a build thread whose generation is no
 * longer current, or that finds the bootstrapper terminated, drops its result. Pending callbacks
 * run on the build thread before publication. getInjector waits on the monitor until publication,
 * failure or terminate, and getInjectorAsync either queues a callback or runs it at once.
 */
package net.quaritor.mobicontrol.bootstrap;

import android.util.Log;

import com.google.inject.Injector;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the process's injector on a worker thread. getInjector blocks until it is ready;
 * callbacks given before that run once it is. Terminate may be called any number of times.
 */
public final class InjectorBootstrapper {
    private static final InjectorBootstrapper INSTANCE = new InjectorBootstrapper();

    private final List<InjectorCallback> pending = new ArrayList<>();
    private Injector injector;
    private RuntimeException failure;
    private boolean started;
    private int generation;

    private InjectorBootstrapper() {
    }

    public static InjectorBootstrapper getInstance() {
        return INSTANCE;
    }

    public synchronized void start(final Provider<Injector> injectorProvider, final InjectorCallback onReady) {
        injector = null;
        failure = null;
        started = true;
        // Example: a second start makes the generation 2, so the thread started with 1 finds a
        // mismatch and neither publishes nor records a failure; clearing pending drops the
        // callbacks queued for the earlier start.
        final int current = ++generation;
        pending.clear();
        pending.add(onReady);
        new Thread(new Runnable() {
            @Override
            public void run() {
                build(injectorProvider, current);
            }
        }, "injector-bootstrap").start();
    }

    private void build(final Provider<Injector> injectorProvider, final int buildGeneration) {
        final Injector built;
        try {
            // The provider runs outside the lock, so isReady, getInjectorAsync and terminate don't
            // wait for the build.
            built = injectorProvider.get();
        } catch (final RuntimeException e) {
            Log.e("soti", "[InjectorBootstrapper][build] - injector creation failed", e);
            synchronized (this) {
                if (buildGeneration == generation) {
                    failure = e;
                    notifyAll();
                }
            }
            return;
        }
        // The callbacks given before the injector was ready run before it is published, so
        // whoever sees it ready also sees what they did.
        while (true) {
            final List<InjectorCallback> callbacks;
            synchronized (this) {
                if (!started || buildGeneration != generation) {
                    return;
                }
                if (pending.isEmpty()) {
                    injector = built;
                    notifyAll();
                    return;
                }
                callbacks = new ArrayList<>(pending);
                pending.clear();
            }
            // Callbacks run on this thread, outside the lock, so one may queue another through
            // getInjectorAsync, which is picked up on the next pass. A callback must not call
            // getInjector, which would wait for a publication this thread has yet to make.
            for (final InjectorCallback callback : callbacks) {
                callback.onInjectorReady(built);
            }
        }
    }

    public synchronized boolean isReady() {
        return injector != null;
    }

    public synchronized Injector getInjector() {
        // A loop, since notifyAll also wakes waiters for terminate and for failure; after
        // terminate, started is false and the call throws.
        while (injector == null) {
            if (failure != null) {
                throw new IllegalStateException("injector creation failed", failure);
            }
            if (!started) {
                throw new IllegalStateException("injector bootstrapper is not running");
            }
            try {
                wait();
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for the injector", e);
            }
        }
        return injector;
    }

    public void getInjectorAsync(final InjectorCallback callback) {
        final Injector ready;
        synchronized (this) {
            ready = injector;
            if (ready == null) {
                pending.add(callback);
                return;
            }
        }
        callback.onInjectorReady(ready);
    }

    public synchronized void terminate() {
        started = false;
        injector = null;
        pending.clear();
        notifyAll();
    }
}
