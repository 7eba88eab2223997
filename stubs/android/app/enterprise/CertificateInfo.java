// Stand-in for Samsung Knox's CertificateInfo: one installed certificate, as the Knox policies list
// them.
package android.app.enterprise;

import java.security.cert.Certificate;

public class CertificateInfo {
    private final Certificate certificate;

    public CertificateInfo(Certificate certificate) {
        this.certificate = certificate;
    }

    public Certificate getCertificate() {
        return certificate;
    }
}
