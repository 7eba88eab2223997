/*
 * The record store for known certificates, looked up by alias or by issuer plus serial number.
 * query exposes the records as a Cursor, and getCertificates lets the store also serve as a
 * CertificateLister.
 */
package net.quaritor.mobicontrol.certificate;

import android.database.Cursor;

import com.google.common.base.Optional;
import com.google.inject.ImplementedBy;

import java.util.List;

/**
 * The agent's records of the certificates it knows.
 */
@ImplementedBy(PersistentCertificateMetadataStorage.class)
public interface CertificateMetadataStore extends CertificateLister {
    void saveCertificate(CertificateMetadata certificate);

    void deleteCertificate(CertificateMetadata certificate);

    CertificateMetadata findByAlias(String alias);

    CertificateMetadata findByIssuerAndSerial(String issuer, String serial);

    Optional<String> findAliasByIssuerAndSerial(String issuer, String serial);

    Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder);

    @Override
    List<CertificateMetadata> getCertificates();
}
