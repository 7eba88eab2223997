package net.quaritor.mobicontrol.vpn.reader;

/**
 * A protocol settings reader that builds the whole profile settings from the VPN section.
 */
public interface ProfileReader extends VpnProtocolSettingsReader {
}
