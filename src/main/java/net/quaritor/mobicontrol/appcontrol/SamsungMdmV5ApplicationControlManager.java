/*
 * Launch control through Knox's ApplicationPolicy. A name that ManualBlacklistUtil identifies as
 * an activity toggles that single component; any other name enables or disables the whole package.
 * Every policy call reports success as a boolean, and a false result becomes the checked
 * exception.
 */
package net.quaritor.mobicontrol.appcontrol;

import android.app.enterprise.ApplicationPolicy;
import android.content.ComponentName;

import javax.inject.Inject;

import net.quaritor.mobicontrol.appcontrol.blacklist.manual.ManualBlacklistUtil;

/**
 * Launch control through Knox's application policy: an activity is switched off as a component, an
 * application as a whole.
 */
public class SamsungMdmV5ApplicationControlManager implements ApplicationControlManager {
    private final ApplicationPolicy applicationPolicy;

    @Inject
    public SamsungMdmV5ApplicationControlManager(final ApplicationPolicy applicationPolicy) {
        this.applicationPolicy = applicationPolicy;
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
        final boolean done;
        if (ManualBlacklistUtil.isActivity(name)) {
            done = applicationPolicy.setApplicationComponentState(ComponentName.unflattenFromString(name), enabled);
        } else {
            final String packageName = ManualBlacklistUtil.getPackageName(name);
            // The package case uses two separate policy calls, one for each direction, picked by
            // the enabled flag.
            done = enabled ? applicationPolicy.setEnableApplication(packageName) : applicationPolicy.setDisableApplication(packageName);
        }
        // Failure is detected from the returned boolean. A runtime exception thrown by the policy
        // passes through unchanged rather than becoming ApplicationControlManagerException.
        if (!done) {
            throw new ApplicationControlManagerException("application policy refused " + (enabled ? "enabling " : "disabling ") + name);
        }
    }
}
