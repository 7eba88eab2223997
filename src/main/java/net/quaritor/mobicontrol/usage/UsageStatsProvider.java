/*
 * Checks whether this app holds usage access and reports the result to registered listeners. Each
 * check tells every listener granted or revoked. When access is missing and any listener still
 * needs it, the system usage access screen opens. Listeners may come and go at any time through
 * add and remove.
 */
package net.quaritor.mobicontrol.usage;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.permission.PermissionListener;
import net.quaritor.mobicontrol.permission.PermissionRequest;

/**
 * Usage access (reading which app is in front and app usage), which the user grants in the system
 * settings: a check tells the listeners the state and, while one still needs it and it is not
 * granted, opens the usage access screen.
 */
public class UsageStatsProvider implements PermissionRequest {
    private final Context context;
    private final Logger logger;
    /**
     * CopyOnWriteArrayList lets listeners be added or removed while check iterates, without
     * ConcurrentModificationException. A running loop sees the list as it was when the loop began.
     */
    private final List<PermissionListener> listeners = new CopyOnWriteArrayList<>();

    @Inject
    public UsageStatsProvider(final Context context, final Logger logger) {
        this.context = context;
        this.logger = logger;
    }

    public void addListener(final PermissionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(final PermissionListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isGranted() {
        final AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; MODE_DEFAULT and MODE_IGNORED read as not granted.
        // checkOpNoThrow returns the mode instead of throwing a SecurityException.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName())
                == AppOpsManager.MODE_ALLOWED;
    }

    @Override
    public void check() {
        final boolean granted = isGranted();
        boolean needed = false;
        for (final PermissionListener listener : listeners) {
            if (granted) {
                listener.permissionGranted(this);
            } else {
                listener.permissionRevoked(this);
                // The |= has no short-circuit, so every listener is asked and told of the
                // revocation, even after one has said it needs access.
                needed |= listener.stillNeedsPermission(this);
            }
        }
        if (needed) {
            logger.info("[UsageStatsProvider][check] asking the user for usage access");
            // FLAG_ACTIVITY_NEW_TASK is required because the context here need not be an activity.
            // The screen opens on every check that finds access still needed.
            context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
