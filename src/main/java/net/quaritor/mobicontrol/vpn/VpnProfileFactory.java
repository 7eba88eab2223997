/*
 * Reads one premium VPN profile's settings from storage by index and builds a PremiumVpnProfile
 * from them. Each field has its own key in the VPN section, and getProfile narrows that key to one
 * profile with forIndex(id). A missing value falls back to a default: preshared key auth, Main
 * exchange mode, automatic identity, no Suite B, split tunnel disabled, false, zero or an empty
 * string. Stored integers become enums through each enum's fromInteger. A stored exchange mode of
 * 3 or an identity of 4 matches no constant and makes getProfile throw instead of using the
 * default.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.vpn.reader.ProfileReader;

import org.jetbrains.annotations.NotNull;

public class VpnProfileFactory implements ProfileReader {
    /**
     * These keys are shared by all profiles, and getProfile combines each one with the profile id
     * through forIndex, so one set of names serves every index.
     */
    private static final SectionName authMethod = SectionName.of("VPN", "AuthMethod");
    private static final SectionName presharedKey = SectionName.of("VPN", "PresharedKey");
    private static final SectionName ikeVersion = SectionName.of("VPN", "IkeVersion");
    private static final SectionName ikeExchangeMode = SectionName.of("VPN", "IkeExchangeMode");
    private static final SectionName ikeIdentity = SectionName.of("VPN", "IkeIdentity");
    private static final SectionName pfs = SectionName.of("VPN", "Pfs");
    private static final SectionName suiteBType = SectionName.of("VPN", "SuiteBType");
    private static final SectionName diffieHellmanGroup = SectionName.of("VPN", "DiffieHellmanGroup");
    private static final SectionName groupName = SectionName.of("VPN", "GroupName");
    private static final SectionName splitTunnelType = SectionName.of("VPN", "SplitTunnelType");
    private static final SectionName mobikeEnabled = SectionName.of("VPN", "MobikeEnabled");
    private final SettingsStorage settingsStorage;

    @Inject
    public VpnProfileFactory(@NotNull final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    @Override
    public VpnProfileBase getProfile(final int id) {
        // An id with nothing stored still yields a profile built entirely from defaults. The
        // arguments are positional and several share a type, so swapping two ints, two booleans or
        // two strings would still compile.
        return new PremiumVpnProfile(
                AuthMethod.fromInteger(settingsStorage.getValue(authMethod.forIndex(id)).getInteger().or(AuthMethod.PresharedKey.asInteger())),
                settingsStorage.getValue(presharedKey.forIndex(id)).getString().or(""),
                settingsStorage.getValue(ikeVersion.forIndex(id)).getInteger().or(0),
                IkeExchangeMode.fromInteger(settingsStorage.getValue(ikeExchangeMode.forIndex(id)).getInteger().or(IkeExchangeMode.Main.asInteger())),
                IkeIdentity.fromInteger(settingsStorage.getValue(ikeIdentity.forIndex(id)).getInteger().or(IkeIdentity.Automatic.asInteger())),
                settingsStorage.getValue(pfs.forIndex(id)).getBoolean().or(false),
                new IpSecSettings(SuiteBType.fromInteger(settingsStorage.getValue(suiteBType.forIndex(id)).getInteger().or(SuiteBType.None.asInteger()))),
                settingsStorage.getValue(diffieHellmanGroup.forIndex(id)).getInteger().or(0),
                settingsStorage.getValue(groupName.forIndex(id)).getString().or(""),
                SplitTunnelType.fromInteger(settingsStorage.getValue(splitTunnelType.forIndex(id)).getInteger().or(SplitTunnelType.Disabled.asInteger())),
                settingsStorage.getValue(mobikeEnabled.forIndex(id)).getBoolean().or(false));
    }
}
