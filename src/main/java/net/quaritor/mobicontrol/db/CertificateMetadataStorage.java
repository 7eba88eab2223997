/*
 * Access to stored certificate metadata: the newest record, and deletion of a single record chosen
 * by issuer and serial number.
 */
package net.quaritor.mobicontrol.db;

import com.google.common.base.Optional;
import com.google.inject.ImplementedBy;

import net.quaritor.mobicontrol.certificate.CertificateMetadata;
import net.quaritor.mobicontrol.certificate.PersistentCertificateMetadataStorage;

/**
 * The stored certificate records, newest last.
 */
@ImplementedBy(PersistentCertificateMetadataStorage.class)
public interface CertificateMetadataStorage {
    /**
     * Wrapped in Optional, so callers handle the case of no record explicitly instead of receiving
     * null.
     */
    Optional<CertificateMetadata> getLatestCertificate();

    /** True when a record was deleted. */
    boolean deleteCertificate(String issuer, String serialNumber);
}
