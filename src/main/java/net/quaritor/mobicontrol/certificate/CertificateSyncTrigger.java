/*
 * Queues a background pass that records every listed certificate for which the store has no entry
 * matching its issuer and serial number. The caller returns at once and never sees the outcome.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Brings the certificate records in line with what the device lists, on the background executor:
 * a listed certificate the agent has no record of is recorded as the device's own (NATIVE).
 */
public class CertificateSyncTrigger {
    private final CertificateLister lister;
    private final CertificateMetadataStore metadataStore;
    private final ExecutorService executor;
    private final Logger logger;

    @Inject
    public CertificateSyncTrigger(final CertificateLister lister, final CertificateMetadataStore metadataStore,
                                  final ExecutorService executor, final Logger logger) {
        this.lister = lister;
        this.metadataStore = metadataStore;
        this.executor = executor;
        this.logger = logger;
    }

    public void requestSync() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        });
    }

    private void sync() {
        final java.util.List<CertificateMetadata> installed = lister.getCertificates();
        // A null list ends the pass without changes, and so does an empty one.
        if (installed == null) {
            return;
        }
        for (final CertificateMetadata certificate : installed) {
            // Existing records are left untouched, so an alias and origin already stored win over
            // what the lister reports. New entries are saved exactly as the lister built them.
            if (metadataStore.findByIssuerAndSerial(certificate.getIssuer(), certificate.getSerialNumber()) == null) {
                logger.debug("[CertificateSyncTrigger][sync] - recording %s", certificate.getAlias());
                metadataStore.saveCertificate(certificate);
            }
        }
    }
}
