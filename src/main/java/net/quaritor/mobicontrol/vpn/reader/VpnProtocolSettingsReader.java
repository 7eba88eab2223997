package net.quaritor.mobicontrol.vpn.reader;

/**
 * Reads a VPN protocol's settings, keyed in the injector's map by the protocol's code.
 */
public interface VpnProtocolSettingsReader {
}
