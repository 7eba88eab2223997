/*
 * Finds the activity currently in front, choosing its method by SDK level on each call. Before
 * Lollipop it reads the top activity of the most recent running task. From Lollipop on it scans
 * the last hour of usage events and keeps the newest move to the foreground. Either way, finding
 * nothing gives absent rather than null.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.google.common.base.Optional;

import java.util.List;

import javax.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.blacklist.manual.TopRunningComponent;

/**
 * The activity in front: before Lollipop the top of the running task list; from Lollipop on, the
 * last activity the usage events saw come to the foreground (it needs usage access).
 */
public class TopRunningComponentProvider implements TopRunningComponent {
    /** How far back the usage events are read. */
    private static final long EVENT_WINDOW_MILLIS = 60 * 60 * 1000;

    private final Context context;

    @Inject
    public TopRunningComponentProvider(final Context context) {
        this.context = context;
    }

    @Override
    public Optional<ComponentName> getTopRunningComponent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final List<ActivityManager.RunningTaskInfo> tasks =
                    ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
            return tasks.isEmpty() ? Optional.<ComponentName>absent() : Optional.fromNullable(tasks.get(0).topActivity);
        }
        final UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        final long now = System.currentTimeMillis();
        // The window is 60 * 60 * 1000 = 3,600,000 ms. An app that came to the front more than an
        // hour ago, with no foreground event since, gives absent.
        final UsageEvents events = usageStats.queryEvents(now - EVENT_WINDOW_MILLIS, now);
        final UsageEvents.Event event = new UsageEvents.Event();
        ComponentName top = null;
        // Each match overwrites the previous one, so the last one read wins: A to foreground, then
        // B to foreground, gives B.
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                top = new ComponentName(event.getPackageName(), event.getClassName());
            }
        }
        return Optional.fromNullable(top);
    }
}
