package net.quaritor.mobicontrol.vpn;

import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * Registers the "vpn" feature with BaseVpnModule's bindings and adds none of its own.
 */
@FeatureModule("vpn")
public class VpnFeature extends BaseVpnModule {

}
