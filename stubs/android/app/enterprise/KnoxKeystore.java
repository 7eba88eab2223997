// Part of the Samsung Knox stand-ins: the certificates a Knox policy keeps, parsed from what it is
// given (DER/PEM certificates, or PKCS#12 files opened with their password).
package android.app.enterprise;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class KnoxKeystore {
    private final Map<String, Certificate> certificates = new LinkedHashMap<>();

    /** Keeps the certificate under the name; false when the data does not open. */
    synchronized boolean install(String type, byte[] data, String name, String password) {
        try {
            final Certificate certificate;
            if ("PKCS12".equalsIgnoreCase(type)) {
                final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
                final Enumeration<String> aliases = keyStore.aliases();
                certificate = keyStore.getCertificate(aliases.nextElement());
            } else {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            }
            certificates.put(name, certificate);
            return certificate != null;
        } catch (Exception e) {
            return false;
        }
    }

    synchronized boolean remove(String name) {
        return certificates.remove(name) != null;
    }

    synchronized boolean contains(String name) {
        return certificates.containsKey(name);
    }

    synchronized List<CertificateInfo> list() {
        final List<CertificateInfo> list = new ArrayList<>();
        for (final Certificate certificate : certificates.values()) {
            list.add(new CertificateInfo(certificate));
        }
        return list;
    }
}
