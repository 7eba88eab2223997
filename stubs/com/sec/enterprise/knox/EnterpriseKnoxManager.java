// Stand-in for Samsung Knox's EnterpriseKnoxManager (a device service): one per device, handing
// out the Knox policies.
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.certificate.CertificatePolicy;

import java.util.Map;
import java.util.WeakHashMap;

public class EnterpriseKnoxManager {
    private static final Map<Context, EnterpriseKnoxManager> INSTANCES = new WeakHashMap<>();

    private final CertificatePolicy certificatePolicy = new CertificatePolicy();

    public static synchronized EnterpriseKnoxManager getInstance(Context context) {
        return INSTANCES.computeIfAbsent(context.getApplicationContext(), key -> new EnterpriseKnoxManager());
    }

    public CertificatePolicy getCertificatePolicy() {
        return certificatePolicy;
    }
}
