/*
 * Certificate processor that does nothing: install and remove report false, and the certificate
 * list is null rather than empty, so callers must check for null.
 */
package net.quaritor.mobicontrol.certificate;

import java.util.List;

public class NoOpCertificateProcessor implements CertificateSnapshotProvider {

    @Override
    public boolean installCertificate(String source, byte[] certBytes, CertificateType certificateType, String password, String id) {
        return false;
    }

    @Override
    public boolean removeCertificate(String issuer, String serialNumber) {
        return false;
    }

    @Override
    public List<CertificateMetadata> getCertificates() {
        return null;
    }

}
