// Stand-in for Samsung Knox's EnterprisePremiumVpnConnection: the fields of a premium (IPsec) VPN
// connection.
package com.sec.enterprise.knox;

import java.util.List;

public class EnterprisePremiumVpnConnection {
    public String type;
    public String name;
    public String host;
    public String username;
    public String password;
    public int authMethod;
    public int iPSecIDType;
    public String psk;
    public String groupname;
    public int ikeVersion;
    public boolean mobikeEnabled;
    public boolean pfs;
    public int p1Mode;
    public int p1DHGroup;
    public int splitTunnelType;
    public List<String> forwardRoutes;
    public boolean isUserAuthEnabled;
    public boolean backupServerEnabled;
    public String backupVPNServer;
    public boolean isDefaultrouteEnabled;
    public boolean deadPeerDetect;
}
