/*
 * Wraps a ServiceAction as a ServiceTask with a Logger; execute passes the service to the action
 * and logs and swallows RemoteException and runtime exceptions.
 */
package net.quaritor.mobicontrol.remoteservice;

import android.os.RemoteException;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Runs an action on the service and logs a remote failure instead of passing it on.
 */
public class LoggingServiceTask<T> implements ServiceTask<T> {
    private final ServiceAction<T> action;
    private final Logger logger;

    public LoggingServiceTask(final ServiceAction<T> action, final Logger logger) {
        this.action = action;
        this.logger = logger;
    }

    @Override
    public void execute(final T service) {
        try {
            action.run(service);
        } catch (final RemoteException | RuntimeException e) {
            logger.error(e, "[LoggingServiceTask][execute] - remote service call failed");
        }
    }
}
