/*
 * Holds the protocol settings of a premium VPN connection in final fields, always tagged with
 * PREMIUM_TYPE through VpnProfileBase. KnoxPremiumVpnManager casts a profile's protocol settings
 * to this class and copies the authentication, IKE, phase-one, split-tunnel and mobike values into
 * the Knox connection. That copy does not read getIpSecSettings.
 */
package net.quaritor.mobicontrol.vpn;

public class PremiumVpnProfile extends VpnProfileBase {

    /**
     * Type string given to VpnProfileBase by every instance.
     */
    public static final String PREMIUM_TYPE = "premium";

    private final AuthMethod authMethodSettings;
    private final String presharedKey;
    /**
     * Passed unchanged as an int to the connection's ikeVersion field, with no range check here.
     */
    private final int ikeVersion;
    private final IkeExchangeMode p1Mode;
    private final IkeIdentity ipSecIdType;
    private final boolean perfectForwardSecrecy;
    private final IpSecSettings ipSecSettings;
    /**
     * Like ikeVersion, this is copied as a plain int, while p1Mode goes through asInteger.
     */
    private final int p1DhGroup;
    private final String groupName;
    private final SplitTunnelType splitTunnelType;
    private final boolean mobikeEnabled;

    public PremiumVpnProfile(
            AuthMethod authMethodSettings,
            String presharedKey,
            int ikeVersion,
            IkeExchangeMode p1Mode,
            IkeIdentity ipSecIdType,
            boolean perfectForwardSecrecy,
            IpSecSettings ipSecSettings,
            int p1DhGroup,
            String groupName,
            SplitTunnelType splitTunnelType,
            boolean mobikeEnabled) {
        super(PREMIUM_TYPE);

        this.authMethodSettings = authMethodSettings;
        this.presharedKey = presharedKey;
        this.ikeVersion = ikeVersion;
        this.p1Mode = p1Mode;
        this.ipSecIdType = ipSecIdType;
        this.perfectForwardSecrecy = perfectForwardSecrecy;
        this.ipSecSettings = ipSecSettings;
        this.p1DhGroup = p1DhGroup;
        this.groupName = groupName;
        this.splitTunnelType = splitTunnelType;
        this.mobikeEnabled = mobikeEnabled;
    }

    //authentication
    public AuthMethod getAuthMethodSettings() {
        return authMethodSettings;
    }

    public String getPresharedKey() {
        return presharedKey;
    }

    public int getIkeVersion() {
        return ikeVersion;
    }

    public IkeExchangeMode getP1Mode() {
        return p1Mode;
    }

    public IkeIdentity getIpSecIdType() {
        return ipSecIdType;
    }

    public boolean isPerfectForwardSecrecy() {
        return perfectForwardSecrecy;
    }

    public IpSecSettings getIpSecSettings() {
        return ipSecSettings;
    }

    public int getP1DhGroup() {
        return p1DhGroup;
    }

    public String getGroupName() {
        return groupName;
    }

    public SplitTunnelType getSplitTunnelSettings() {
        return splitTunnelType;
    }

    public boolean isMobikeEnabled() {
        return mobikeEnabled;
    }
}
