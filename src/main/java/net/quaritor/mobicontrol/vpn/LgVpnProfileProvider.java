/*
 * ProfileProvider backed by LG's device management API, acting through the admin component
 * injected under @Admin. setProfile either toggles VPN permission or stores a named profile,
 * depending on the type of the protocol settings. Delete and list pass names straight through, and
 * only container 0 is accepted.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.ComponentName;
import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.lge.mdm.LGMDMManager;

import java.util.Collection;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * VPN on LG devices through LG's MDM API: a profile's data (type "L") is stored under its name, and
 * the "P" setting allows or forbids VPN. One per injector, whatever key it is bound under.
 */
@Singleton
public class LgVpnProfileProvider implements ProfileProvider {
    private final LGMDMManager manager;
    private final ComponentName admin;
    private final Logger logger;

    @Inject
    public LgVpnProfileProvider(final Context context, @Admin final ComponentName admin, final Logger logger) {
        // The manager instance is obtained once here and shared by all later calls.
        this.manager = LGMDMManager.getInstance(context);
        this.admin = admin;
        this.logger = logger;
    }

    @Override
    public boolean setProfile(final int containerId, final VpnProfile profile) {
        final VpnProfileBase settings = profile.getProtocolSettings();
        if (settings instanceof EnabledVpnSetting) {
            // This branch reports success whatever setAllowVpn does; no profile is stored for it.
            manager.setAllowVpn(admin, ((EnabledVpnSetting) settings).isEnabled());
            return true;
        }
        final VpnProfileData data = (VpnProfileData) settings;
        logger.debug("[LgVpnProfileProvider][setProfile] - %s", data.getName());
        // A profile without a name returns false before the manager is called, which
        // VpnProfileManager turns into a not applied error.
        return data.hasName() && manager.setVpnProfile(admin, data.getName(), data.getValue());
    }

    @Override
    public void deleteProfile(final int containerId, final String profileName) {
        manager.removeVpnProfile(admin, profileName);
    }

    @Override
    public Collection<String> getProfileNames(final int containerId) {
        return manager.getVpnProfileList(admin);
    }

    @Override
    public boolean isSupported(final int containerId) {
        // Any other container id makes VpnProfileManager reject the profile before setProfile is
        // called.
        return containerId == 0;
    }
}
