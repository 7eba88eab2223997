/*
 * Reads the package list and the two check flags from storage and sets both Knox checks for each
 * listed package, logging one line per package.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;
import com.sec.enterprise.knox.certificate.CertificatePolicy;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Applies the stored revocation policy: the revocation and OCSP checks of each listed application.
 */
public class KnoxCertificateRevocationPolicyProcessor {
    private final KnoxCertificateRevocationStorage storage;
    private final KnoxTrustedCertificateManager trustedCertificates;
    private final Logger logger;

    @Inject
    public KnoxCertificateRevocationPolicyProcessor(final KnoxCertificateRevocationStorage storage,
                                                    final KnoxTrustedCertificateManager trustedCertificates, final Logger logger) {
        this.storage = storage;
        this.trustedCertificates = trustedCertificates;
        this.logger = logger;
    }

    public void apply() {
        final CertificatePolicy policy = trustedCertificates.getPolicy();
        // Every package gets the same two flags. A package absent from the list is not touched, so
        // it keeps whatever Knox had set for it before.
        for (final String packageName : storage.getPackages()) {
            // The flags are read from storage again on every iteration, not cached.
            policy.enableRevocationCheck(packageName, storage.isRevocationCheckEnabled());
            policy.enableOcspCheck(packageName, storage.isOcspCheckEnabled());
            logger.info("[KnoxCertificateRevocationPolicyProcessor][apply] - %s revocation=%s ocsp=%s", packageName,
                    storage.isRevocationCheckEnabled(), storage.isOcspCheckEnabled());
        }
    }
}
