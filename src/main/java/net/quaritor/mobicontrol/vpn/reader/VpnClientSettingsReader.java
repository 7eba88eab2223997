package net.quaritor.mobicontrol.vpn.reader;

import net.quaritor.mobicontrol.vpn.VpnConfigBase;

/**
 * Reads a VPN profile's client settings, keyed in the injector's map by the client's code.
 */
public interface VpnClientSettingsReader {
    /** The settings of the index-th profile the server sent. */
    VpnConfigBase readSettings(int index);
}
