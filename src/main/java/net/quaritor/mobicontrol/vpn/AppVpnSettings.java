/*
 * Holds three string lists, for allowed apps, blocked apps and excluded routes, alongside the
 * client type kept by VpnConfigBase. The lists are stored and returned by reference without
 * copying, so holders share them with the caller.
 */
package net.quaritor.mobicontrol.vpn;

import java.util.List;

public class AppVpnSettings extends VpnConfigBase {

    private final List<String> allowedApps;
    private final List<String> blockedApps;
    private final List<String> excludedRoutes;

    public AppVpnSettings(String vpnClientType, List<String> allowedApps, List<String> blockedApps, List<String> excludedRoutes) {
        super(vpnClientType);

        this.allowedApps = allowedApps;
        this.blockedApps = blockedApps;
        this.excludedRoutes = excludedRoutes;
    }

    public List<String> getAllowedApps() {
        return allowedApps;
    }

    public List<String> getBlockedApps() {
        return blockedApps;
    }

    public List<String> getExcludedRoutes() {
        return excludedRoutes;
    }
}
