/*
 * Reports whether the agent's administrator component, injected under the Admin qualifier, is
 * currently active, by asking the system device policy service.
 */
package net.quaritor.mobicontrol.admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.inject.Inject;

/**
 * Whether the agent is the device's active administrator.
 */
public class DeviceAdministrationManager {
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;

    @Inject
    public DeviceAdministrationManager(final Context context, @Admin final ComponentName admin) {
        // The service is looked up once at construction and reused for every later check.
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = admin;
    }

    public boolean isAdminActive() {
        return devicePolicyManager.isAdminActive(admin);
    }
}
