/*
 * Builds the indexed setting keys under which the server stores per-profile VPN values.
 */
package net.quaritor.mobicontrol.vpn.reader;

import net.quaritor.mobicontrol.settings.SectionName;

/**
 * Where the server puts the VPN profiles: section VPN, Count, and per profile index i keys such as
 * Name{i}, Client{i}, Type{i}, Host{i}.
 */
public final class VpnSettingsKeys {
    public static final String SECTION = "VPN";

    private VpnSettingsKeys() {
    }

    /**
     * For example, key("Host", 2) names profile 2's Host key in section VPN; every reader in this
     * package addresses its values this way.
     */
    public static SectionName key(final String name, final int index) {
        return SectionName.of(SECTION, name).forIndex(index);
    }
}
