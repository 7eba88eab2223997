package net.quaritor.mobicontrol.vpn;

/**
 * A VPN back-end, keyed in the injector's map by its (client, profile type) pair.
 */
public interface ProfileProvider {
}
