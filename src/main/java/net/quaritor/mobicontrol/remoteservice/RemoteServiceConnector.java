/*
 * Keeps one bound remote service object and a queue of tasks waiting for it. execute runs a task
 * at once on the caller's thread when the service is set. Otherwise it queues the task and, unless
 * a bind is already in progress, binds the first component that resolves the subclass's intent.
 * onServiceConnected converts the binder with asInterface and runs the queued tasks in arrival
 * order. service, pending and binding are shared with the connection callbacks and are changed
 * only under the instance lock.
 */
package net.quaritor.mobicontrol.remoteservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Binds a remote service on first use and runs tasks on it; tasks given before it is connected
 * run, in order, once it is. The service is bound through the component that serves its intent.
 */
public abstract class RemoteServiceConnector {
    private final Context context;
    private final Logger logger;
    private final List<ServiceTask<Object>> pending = new ArrayList<>();
    private Object service;
    /**
     * True from a successful bindService call until disconnection, so tasks that arrive meanwhile
     * only queue.
     */
    private boolean binding;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            final List<ServiceTask<Object>> tasks;
            synchronized (RemoteServiceConnector.this) {
                service = asInterface(binder);
                // The queue is copied and cleared under the lock, and the tasks then run outside
                // it, so they never hold the instance lock.
                tasks = new ArrayList<>(pending);
                pending.clear();
            }
            logger.debug("[RemoteServiceConnector][onServiceConnected] - %s", name);
            for (final ServiceTask<Object> task : tasks) {
                task.execute(service);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            synchronized (RemoteServiceConnector.this) {
                service = null;
                // Lets the next execute bind again; tasks queue until that bind connects.
                binding = false;
            }
            logger.debug("[RemoteServiceConnector][onServiceDisconnected] - %s", name);
        }
    };

    protected RemoteServiceConnector(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected abstract Object asInterface(IBinder service);

    protected abstract Intent getServiceIntent();

    @SuppressWarnings("unchecked")
    protected void execute(final ServiceTask<?> task) {
        final Object connected;
        synchronized (this) {
            connected = service;
            if (connected == null) {
                pending.add((ServiceTask<Object>) task);
                if (!binding) {
                    final Intent intent = getServiceIntent();
                    final List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
                    // Only the first resolved service is bound; no match, or a false from
                    // bindService, leaves binding false.
                    binding = !services.isEmpty() && context.bindService(intent.setClassName(
                            services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name), connection, Context.BIND_AUTO_CREATE);
                    if (!binding) {
                        logger.error("[RemoteServiceConnector][execute] - cannot bind %s", getServiceIntent());
                        // Every queued task, earlier ones included, is dropped without running.
                        pending.clear();
                    }
                }
                return;
            }
        }
        ((ServiceTask<Object>) task).execute(connected);
    }
}
