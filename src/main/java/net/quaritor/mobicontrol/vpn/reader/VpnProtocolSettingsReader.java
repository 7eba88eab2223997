package net.quaritor.mobicontrol.vpn.reader;

import net.quaritor.mobicontrol.vpn.VpnProfileBase;

/**
 * Reads a VPN profile's protocol settings, keyed in the injector's map by the profile type's code.
 */
public interface VpnProtocolSettingsReader {
    /** The settings of the profile with this index. */
    VpnProfileBase getProfile(int id);
}
