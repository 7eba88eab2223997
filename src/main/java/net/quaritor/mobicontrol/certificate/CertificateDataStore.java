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

    /** Forgets every certificate. */
    void deleteAllCertificates();
}
