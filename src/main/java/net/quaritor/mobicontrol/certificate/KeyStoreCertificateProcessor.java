/*
 * Installs certificates in two steps. First, the metadata parsed from the bytes and password, plus
 * any key pair pulled from a PKCS12 file, is stored as a pending certificate. That record is then
 * read back by issuer and serial number and passed to the credential storage. Removal always
 * answers false, and cleanup does nothing. The certificate list comes from the metadata store.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.logging.Logger;

@Singleton
public class KeyStoreCertificateProcessor implements CertificateInstaller {
    private final CredentialStorage credentialStorage;
    private final PendingCertificateStore certificateRepository;
    private final CertificateMetadataStore metadataStore;
    private final Logger logger;

    @Inject
    public KeyStoreCertificateProcessor(CredentialStorage credentialStorage, PendingCertificateStore certificateRepository,
                                        CertificateMetadataStore metadataStore, Logger logger) {
        this.credentialStorage = credentialStorage;
        this.certificateRepository = certificateRepository;
        this.metadataStore = metadataStore;
        this.logger = logger;
    }

    @Override
    public boolean installCertificate(String alias,
                                      byte[] certData,
                                      CertificateType certType,
                                      String password,
                                      String id) {
        // If the bytes fail to parse with this password, the result is absent and install returns
        // false before anything is stored.
        Optional<CertificateMetadata> metaOptional = CertificateUtils.parseMetadata(certData, password);
        if (metaOptional.isPresent()) {
            // This id is built from the certificate's own name plus the serial number, while the
            // pending record is found by issuer plus serial number.
            String metaId = CertificateUtils.buildCertificateId(CertificateUtils
                    .getCertificateName(metaOptional.get().getCertificate()), metaOptional.get().getSerialNumber());
            // For non-PKCS12 types or a failed extraction, the holder starts with null keys, and
            // the pending record is still added.
            KeyPairHolder pair = extractKeyPair(certData, certType, password);

            certificateRepository.addPendingCertificate(metaOptional.get().getIssuer(),
                    metaOptional.get().getSerialNumber(),
                    certData,
                    certType,
                    password,
                    metaId,
                    pair.getPublicKeyBytes(),
                    pair.getPrivateKeyBytes(),
                    id);

            // Reading the just-added record back means the storage receives the stored label,
            // bytes, type and password.
            Optional<PendingCertificateStore.PendingCertificate> pendingCertificate = certificateRepository
                    .findPendingCertificate(metaOptional.get().getIssuer(), metaOptional.get().getSerialNumber());

            // If the record is not found, false is returned even though it was added.
            if (pendingCertificate.isPresent()) {
                return installCertificate(pendingCertificate.get());
            }
        }
        return false;
    }

    private KeyPairHolder extractKeyPair(byte[] certData, CertificateType certType, String password) {
        KeyPairHolder pair = new KeyPairHolder(null, null);
        // Only PKCS12 bundles go through extraction; CERT and UNKNOWN keep the empty holder.
        if (CertificateType.PKCS12 == certType) {
            try {
                pair = CertificateKeyExtractor.extractKeyPair(certData, password);
            } catch (CertificateKeyException e) {
                // Extraction failure is logged but not fatal, and install continues with the empty
                // holder.
                logger.error("Could not extract private or public key from certificate automatically. Ask user for password", e);
            }
        }
        return pair;
    }

    @Override
    public boolean removeCertificate(String issuerName, String serialNumber) {
        // Always false, so DefaultCertificateProcessor reports every removal as a failure and the
        // delete command falls back to its metadata store.
        return false;
    }

    @Override
    public List<CertificateMetadata> getCertificates() {
        // What the install screen recorded once the user installed it.
        return metadataStore.getCertificates();
    }

    @Override
    public void cleanup() {
        // Not implemented
    }

    private boolean installCertificate(PendingCertificateStore.PendingCertificate pendingCertificate) {
        // The storage's answer becomes the install result; with GenericCredentialStorageManager it
        // is true as soon as the install activity starts.
        return credentialStorage.installCredential(
                pendingCertificate.getLabel(),
                pendingCertificate.getCertificateBytes(),
                pendingCertificate.getCertificateType(),
                pendingCertificate.getPassword());
    }
}
