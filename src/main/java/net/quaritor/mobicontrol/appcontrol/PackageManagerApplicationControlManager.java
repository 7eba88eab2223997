/*
 * Launch control through the package manager. A name that ManualBlacklistUtil identifies as an
 * activity disables or restores that one component; any other name switches the whole package.
 * Both directions share one method. An IllegalArgumentException or SecurityException from the
 * package manager is rethrown as the checked exception that callers handle.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.blacklist.manual.ManualBlacklistUtil;

/**
 * Launch control of the privileged (Plus) agent from Android 5.0 on, through the package manager:
 * an activity is switched off as a component, an application as a whole.
 */
public class PackageManagerApplicationControlManager implements ApplicationControlManager {
    private final PackageManager packageManager;

    @Inject
    public PackageManagerApplicationControlManager(final Context context) {
        this.packageManager = context.getPackageManager();
    }

    @Override
    public void disableApplicationLaunch(final String name) throws ApplicationControlManagerException {
        setLaunchEnabled(name, false);
    }

    @Override
    public void enableApplicationLaunch(final String name) throws ApplicationControlManagerException {
        setLaunchEnabled(name, true);
    }

    private void setLaunchEnabled(final String name, final boolean enabled) throws ApplicationControlManagerException {
        try {
            if (ManualBlacklistUtil.isActivity(name)) {
                // An activity name such as "com.a/com.a.Main" is parsed into a component. Enabling
                // restores the manifest default instead of forcing the component on. DONT_KILL_APP
                // leaves a running process alive.
                packageManager.setComponentEnabledSetting(ComponentName.unflattenFromString(name), enabled
                        ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            } else {
                // Whole-package case: the package name comes from ManualBlacklistUtil, and
                // disabling uses the user-disabled state. Flags 0, unlike the component case, does
                // not ask the system to keep a running app alive.
                packageManager.setApplicationEnabledSetting(ManualBlacklistUtil.getPackageName(name), enabled
                        ? PackageManager.COMPONENT_ENABLED_STATE_DEFAULT : PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
            }
        } catch (final IllegalArgumentException | SecurityException e) {
            throw new ApplicationControlManagerException("package manager refused " + (enabled ? "enabling " : "disabling ") + name);
        }
    }
}
