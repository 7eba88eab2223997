// Stand-in for Samsung Knox's EnterpriseKnoxManager (a device service): one per device, handing
// out the Knox policies. It keeps the applications installed in each container and a vendor VPN
// client's policy per container; a policy is bound (answered by the bind result broadcast
// com.samsung.android.mdm.VPN_BIND_RESULT) only for a vendor installed in that container.
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.certificate.CertificatePolicy;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class EnterpriseKnoxManager {
    private static final Map<Context, EnterpriseKnoxManager> INSTANCES = new WeakHashMap<>();

    private final Context context;
    private final CertificatePolicy certificatePolicy = new CertificatePolicy();
    private final EnterprisePremiumVpnPolicy premiumVpnPolicy = new EnterprisePremiumVpnPolicy();
    private final Map<Integer, List<String>> containerPackages = new HashMap<>();
    private final Map<String, GenericVpnPolicy> vpnPolicies = new HashMap<>();

    private EnterpriseKnoxManager(Context context) {
        this.context = context;
    }

    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        return INSTANCES.computeIfAbsent(context.getApplicationContext(), EnterpriseKnoxManager::new);
    }

    public EnterprisePremiumVpnPolicy getEnterprisePremiumVpnPolicy() {
        return premiumVpnPolicy;
    }

    /** The device's part: an application installed in a container. */
    public synchronized void addContainerPackage(int containerId, String packageName) {
        containerPackages.computeIfAbsent(containerId, key -> new ArrayList<>()).add(packageName);
    }

    public synchronized List<String> getInstalledPackages(int containerId) {
        return new ArrayList<>(containerPackages.getOrDefault(containerId, new ArrayList<>()));
    }

    /** The vendor client's policy in the container; null when the vendor is not installed there. */
    public synchronized GenericVpnPolicy getGenericVpnPolicy(String vendor, int containerId) {
        if (!getInstalledPackages(containerId).contains(vendor)) {
            return null;
        }
        final GenericVpnPolicy policy = vpnPolicies.computeIfAbsent(vendor + '/' + containerId, key -> new GenericVpnPolicy());
        context.sendBroadcast(new Intent("com.samsung.android.mdm.VPN_BIND_RESULT").putExtra("vpn_bind_vendor", vendor));
        return policy;
    }

    public CertificatePolicy getCertificatePolicy() {
        return certificatePolicy;
    }
}
