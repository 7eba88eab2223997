// Stand-in for LG's device MDM API, VPN calls only (a device service): one per device, keeping the
// VPN profiles it is given and whether VPN is allowed.
package com.lge.mdm;

import android.content.ComponentName;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class LGMDMManager {
    private static final Map<Context, LGMDMManager> INSTANCES = new WeakHashMap<>();

    private final Map<String, String> vpnProfiles = new LinkedHashMap<>();
    private boolean vpnAllowed = true;

    public static synchronized LGMDMManager getInstance(Context context) {
        return INSTANCES.computeIfAbsent(context.getApplicationContext(), key -> new LGMDMManager());
    }

    public synchronized boolean setVpnProfile(ComponentName admin, String name, String data) {
        vpnProfiles.put(name, data);
        return true;
    }

    public synchronized boolean removeVpnProfile(ComponentName admin, String name) {
        return vpnProfiles.remove(name) != null;
    }

    public synchronized List<String> getVpnProfileList(ComponentName admin) {
        return new ArrayList<>(vpnProfiles.keySet());
    }

    public synchronized String getVpnProfile(ComponentName admin, String name) {
        return vpnProfiles.get(name);
    }

    public synchronized void setAllowVpn(ComponentName admin, boolean allow) {
        vpnAllowed = allow;
    }

    public synchronized boolean getAllowVpn(ComponentName admin) {
        return vpnAllowed;
    }
}
