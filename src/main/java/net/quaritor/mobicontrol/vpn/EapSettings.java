/*
 * Immutable EAP settings that NetMotionSettingsManager copies into a managed profile. An empty
 * host suffix is left off the profile, but the validate flag is always applied.
 */
package net.quaritor.mobicontrol.vpn;

/**
 * Net Motion eap settings.
 */
public class EapSettings extends VpnProfileBase {

    public static final String TYPE_KEY = "N";
    /**
     * Package name that NetMotionServiceBinder looks up and compares to decide whether the client
     * app is installed.
     */
    public static final String PACKAGE_NAME = "com.nmwco.mobility.client";

    private final String eapHostSuffix;
    private final boolean eapValidate;

    public EapSettings(final String eapHostSuffix, final boolean eapValidate) {
        super(TYPE_KEY);
        this.eapHostSuffix = eapHostSuffix;
        this.eapValidate = eapValidate;
    }

    public String getEapHostSuffix() {
        return eapHostSuffix;
    }

    public boolean isEapValidate() {
        return eapValidate;
    }
}
