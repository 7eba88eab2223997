/*
 * Hands tasks to the injected executor and logs any failure a task reports, so a failure never
 * escapes into the executor thread.
 */
package net.quaritor.mobicontrol.task;

import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Runs tasks one after another on the agent's background executor, logging a task's failure.
 */
public class TaskRunner {
    private final ExecutorService executor;
    private final Logger logger;

    @Inject
    public TaskRunner(final ExecutorService executor, final Logger logger) {
        this.executor = executor;
        this.logger = logger;
    }

    public void execute(final Task<?, ?> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // execute returns at once and the task runs later on an executor thread. Its
                // failure is only logged and never given back to the caller.
                final Throwable failure = task.run();
                if (failure != null) {
                    logger.error(failure, "[TaskRunner][execute] - task failed");
                }
            }
        });
    }
}
