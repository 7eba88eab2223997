/*
 * Reads and rewrites the Knox trusted-certificate set through the CertificatePolicy fetched from
 * EnterpriseKnoxManager for this context.
 */
package net.quaritor.mobicontrol.knox.certificate;

import android.content.Context;

import com.google.inject.Inject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * The certificates Knox trusts.
 */
public class KnoxTrustedCertificateManager {
    private final Context context;

    @Inject
    public KnoxTrustedCertificateManager(final Context context) {
        this.context = context;
    }

    CertificatePolicy getPolicy() {
        // Fetched on each call, not cached. Both policy processors in this package use it
        // directly.
        return EnterpriseKnoxManager.getInstance(context).getCertificatePolicy();
    }

    /** Makes the trusted certificates exactly the given ones. */
    public void setTrustedCertificates(final List<X509Certificate> certificates) {
        final CertificatePolicy policy = getPolicy();
        for (final X509Certificate trusted : policy.getTrustedCertificates()) {
            // contains relies on Certificate.equals, which compares encoded forms. For example,
            // with A and B trusted and [B, C] given, A is removed.
            if (!certificates.contains(trusted)) {
                policy.removeTrustedCertificate(trusted);
            }
        }
        for (final X509Certificate certificate : certificates) {
            // Every given certificate is added, including ones already trusted, so in the example
            // both B and C are added.
            policy.addTrustedCertificate(certificate);
        }
    }

    public List<X509Certificate> getTrustedCertificates() {
        return getPolicy().getTrustedCertificates();
    }
}
