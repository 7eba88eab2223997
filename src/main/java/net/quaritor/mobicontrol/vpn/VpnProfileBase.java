package net.quaritor.mobicontrol.vpn;

/**
 * A VPN profile's protocol settings, tagged with the profile type's key.
 */
public class VpnProfileBase {
    private final String profileType;

    public VpnProfileBase(final String profileType) {
        this.profileType = profileType;
    }

    public String getProfileType() {
        return profileType;
    }
}
