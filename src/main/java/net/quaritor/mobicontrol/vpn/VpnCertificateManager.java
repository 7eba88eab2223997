/*
 * Stateless injectable type with no members; VpnProfileManager receives it through its
 * constructor.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

/**
 * The certificates the VPN profiles use, as the certificate feature keeps them.
 */
public class VpnCertificateManager {
    @Inject
    public VpnCertificateManager() {
    }
}
