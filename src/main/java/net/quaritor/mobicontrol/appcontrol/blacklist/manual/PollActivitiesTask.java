/*
 * Runnable for one polling step. It asks for the component currently on top and, if the checker
 * says that component is blocked, sends the user to the home screen through the provided intent.
 * Anything thrown during a step is caught and logged, so run itself never throws.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Optional;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

class PollActivitiesTask implements Runnable {
    private final Context context;
    private final ApplicationBlockChecker applicationBlockChecker;
    private final Intent homeIntent;
    private final TopRunningComponent topRunningComponentProvider;
    private final Logger logger;

    PollActivitiesTask(@NotNull final Context context,
                       @NotNull final ApplicationBlockChecker applicationBlockChecker,
                       @NotNull final Intent homeIntent,
                       @NotNull final TopRunningComponent topRunningComponentProvider,
                       @NotNull final Logger logger) {
        this.context = context;
        this.applicationBlockChecker = applicationBlockChecker;
        this.homeIntent = homeIntent;
        this.topRunningComponentProvider = topRunningComponentProvider;
        this.logger = logger;
    }

    @Override
    public void run() {
        try {
            final Optional<ComponentName> component = topRunningComponentProvider.getTopRunningComponent();
            // When no top component is available, the step does nothing.
            if (component.isPresent()) {
                processTask(component.get());
            }
        } catch (Throwable ex) {
            logger.error("[PollActivitiesTask] [run]", ex);
        }
    }

    private void processTask(final ComponentName component) {
        if (applicationBlockChecker.isBlocked(component)) {
            logger.info("[PollActivitiesTask][processTask] blocked: %s", component);
            // Starts the home intent from the stored context to cover the blocked activity.
            context.startActivity(homeIntent);
        }
    }
}
