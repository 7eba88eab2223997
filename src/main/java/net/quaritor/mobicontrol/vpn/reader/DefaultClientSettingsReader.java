/*
 * Reads the client settings of client type "D" for one profile index from settings storage, and
 * picks the config class by whether a container is set.
 */
package net.quaritor.mobicontrol.vpn.reader;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.vpn.FlaggedVpnConfig;
import net.quaritor.mobicontrol.vpn.KnoxVpnConfig;
import net.quaritor.mobicontrol.vpn.VpnConfigBase;

/**
 * The default client ("D"): ActivationDisabled{i}, and Container{i} for a profile in a Knox
 * container.
 */
public class DefaultClientSettingsReader implements VpnClientSettingsReader {
    /**
     * The client code stamped into every config this reader builds.
     */
    public static final String CLIENT_TYPE = "D";

    private final SettingsStorage settingsStorage;

    @Inject
    public DefaultClientSettingsReader(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    @Override
    public VpnConfigBase readSettings(final int index) {
        // A missing ActivationDisabled value reads as false, so activation stays enabled unless
        // the server turns it off.
        final boolean activationDisabled = settingsStorage.getValue(VpnSettingsKeys.key("ActivationDisabled", index)).getBoolean().or(false);
        final String container = settingsStorage.getValue(VpnSettingsKeys.key("Container", index)).getString().orNull();
        // An unset Container key (null) gives a plain flagged config, and any stored value gives a
        // container config that carries that name along with the same flag.
        return container == null ? new FlaggedVpnConfig(CLIENT_TYPE, activationDisabled)
                : new KnoxVpnConfig(CLIENT_TYPE, activationDisabled, container);
    }
}
