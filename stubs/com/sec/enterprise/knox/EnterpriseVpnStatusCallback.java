// Stand-in for Samsung Knox's EnterpriseVpnStatusCallback: told the status of a VPN request.
package com.sec.enterprise.knox;

public abstract class EnterpriseVpnStatusCallback {
    public abstract void statusChanged(String packageName, int status, String statusText);
}
