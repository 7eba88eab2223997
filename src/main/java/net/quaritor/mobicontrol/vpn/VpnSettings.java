package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

/**
 * The VPN feature's settings of an Android for Work profile or device.
 */
public class VpnSettings {
    @Inject
    public VpnSettings() {
    }
}
