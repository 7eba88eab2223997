/*
 * Stateless injectable type with no methods, received by VpnProfileManager's constructor.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

/**
 * Hands VPN work to the device's vendor VPN services.
 */
public class VpnDispatchService {
    @Inject
    public VpnDispatchService() {
    }
}
