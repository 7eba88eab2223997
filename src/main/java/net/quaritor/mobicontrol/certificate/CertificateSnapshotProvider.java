/*
 * The higher-level certificate facade, bound to ValidatingCertificateProcessor. Its install takes
 * the source name, the bytes, the detected type, the password and a last id string.
 */
package net.quaritor.mobicontrol.certificate;

import java.util.List;

/**
 * The certificate feature as the commands, the snapshot and the wipe use it.
 */
public interface CertificateSnapshotProvider {
    boolean installCertificate(String source, byte[] certBytes, CertificateType certificateType, String password, String id);

    boolean removeCertificate(String issuer, String serialNumber);

    List<CertificateMetadata> getCertificates();
}
