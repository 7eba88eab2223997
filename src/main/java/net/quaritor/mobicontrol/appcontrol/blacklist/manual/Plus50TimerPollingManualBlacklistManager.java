/*
 * Timer-polling blacklist manager that adds no behavior of its own. It receives the usage stats
 * provider bound under the name "usage_stats" and passes every collaborator unchanged to
 * LpTimerPollingManualBlacklistManager. It is marked @Managed like the processor, so it takes part
 * in the message bus the same way.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.permission.PermissionManager;
import net.quaritor.mobicontrol.usage.UsageStatsProvider;

import org.jetbrains.annotations.NotNull;

@Managed
public class Plus50TimerPollingManualBlacklistManager extends LpTimerPollingManualBlacklistManager {
    @Inject
    public Plus50TimerPollingManualBlacklistManager(@NotNull final Context context,
                                                    @NotNull final ManualBlacklistHandler manualBlacklistHandler,
                                                    @NotNull final ScheduledTaskHelper scheduledTaskHelper,
                                                    @NotNull final TopRunningComponent topRunningComponentProvider,
                                                    @NotNull final PermissionManager permissionManager,
                                                    @Named(value = "usage_stats") @NotNull final UsageStatsProvider usageStatsProvider,
                                                    @NotNull final Logger logger) {
        super(context, manualBlacklistHandler, scheduledTaskHelper, topRunningComponentProvider, permissionManager, usageStatsProvider, logger);
    }

}
