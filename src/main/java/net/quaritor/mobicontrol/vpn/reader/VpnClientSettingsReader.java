package net.quaritor.mobicontrol.vpn.reader;

/**
 * Reads a VPN client's settings, keyed in the injector's map by the client's code.
 */
public interface VpnClientSettingsReader {
}
