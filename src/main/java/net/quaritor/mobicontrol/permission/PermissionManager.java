/*
 * Holds a fixed array of permission requests, containing only the injected usage-stats provider,
 * and checkPermissions calls check on each in array order. The provider is stored as a
 * PermissionRequest, so it must implement that interface.
 */
package net.quaritor.mobicontrol.permission;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import net.quaritor.mobicontrol.usage.UsageStatsProvider;

/**
 * Checks the permissions the agent asks the user for: usage access.
 */
@Singleton
public class PermissionManager {
    private final PermissionRequest[] requests;

    @Inject
    public PermissionManager(@Named("usage_stats") final UsageStatsProvider usageStatsProvider) {
        requests = new PermissionRequest[]{usageStatsProvider};
    }

    public void checkPermissions() {
        for (final PermissionRequest request : requests) {
            request.check();
        }
    }
}
