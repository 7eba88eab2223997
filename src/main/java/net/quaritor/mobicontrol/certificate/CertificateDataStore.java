/*
 * Keeps the raw content and password that each recorded certificate was installed with, so the
 * agent can reinstall it or pull the certificate and key back out later. The records themselves
 * live in CertificateMetadataStore, and by default one class backs both interfaces.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.ImplementedBy;

/**
 * The contents and passwords of the certificates the agent installed, kept to reinstall them.
 */
@ImplementedBy(PersistentCertificateMetadataStorage.class)
public interface CertificateDataStore {
    void updateCertificate(CertificateMetadata certificate, byte[] content, String pass);

    byte[] getCertificateContent(CertificateMetadata certificate);

    String getCertificatePassword(CertificateMetadata certificate);

    /** The certificate itself (X.509, DER), taken out of the stored content. */
    byte[] extractCertificate(CertificateMetadata certificate);

    /** The private key (PKCS#8) of a stored PKCS#12, or null. */
    byte[] extractKey(CertificateMetadata certificate);

    /** Forgets every certificate. */
    void deleteAllCertificates();
}
