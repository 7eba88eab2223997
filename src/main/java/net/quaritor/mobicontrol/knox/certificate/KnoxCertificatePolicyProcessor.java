/*
 * Copies the stored trusted-certificate list into Knox, then turns on Knox failure notifications,
 * which KnoxCertFailureNotificationListener relays, and logs how many certificates were set.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import java.security.cert.X509Certificate;
import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Applies the stored certificate policy: Knox trusts exactly its certificates and tells of
 * certificate failures.
 */
public class KnoxCertificatePolicyProcessor {
    private final KnoxCertificatePolicyStorage storage;
    private final KnoxTrustedCertificateManager trustedCertificates;
    private final Logger logger;

    @Inject
    public KnoxCertificatePolicyProcessor(final KnoxCertificatePolicyStorage storage,
                                          final KnoxTrustedCertificateManager trustedCertificates, final Logger logger) {
        this.storage = storage;
        this.trustedCertificates = trustedCertificates;
        this.logger = logger;
    }

    public void apply() {
        final List<X509Certificate> certificates = storage.getTrustedCertificates();
        // The stored list replaces Knox's set rather than adding to it, so an empty or missing
        // policy removes every trusted certificate.
        trustedCertificates.setTrustedCertificates(certificates);
        // Turned on at every apply, whatever the list held.
        trustedCertificates.getPolicy().enableCertificateFailureNotification(true);
        logger.info("[KnoxCertificatePolicyProcessor][apply] - %d trusted certificate(s)", certificates.size());
    }
}
