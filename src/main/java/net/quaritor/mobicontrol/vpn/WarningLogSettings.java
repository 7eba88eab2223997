/*
 * Immutable pair of client flags that NetMotionSettingsManager.applyClientSettings casts from the
 * profile's client settings and copies into the managed profile's suppress-warnings and logging
 * options.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * VPN settings.
 */
public class WarningLogSettings extends VpnConfigBase {

    public final static String TYPE_KEY = "N";

    private final boolean suppressWarnings;
    private final boolean loggingEnabled;


    public WarningLogSettings(boolean suppressWarnings, boolean loggingEnabled) {
        super(TYPE_KEY);
        this.suppressWarnings = suppressWarnings;
        this.loggingEnabled = loggingEnabled;
    }

    public boolean getSuppressWarnings() {
        return suppressWarnings;
    }

    public boolean getLoggingEnabled() {
        return loggingEnabled;
    }
}
