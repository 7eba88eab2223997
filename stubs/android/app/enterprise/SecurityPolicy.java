// Stand-in for Samsung Knox's SecurityPolicy (device service): it keeps the certificates it is
// given, so that listing returns what was installed.
package android.app.enterprise;

import java.util.List;

public class SecurityPolicy {
    private final KnoxKeystore keystore = new KnoxKeystore();

    public static final int KEYSTORE_DEFAULT = 1;

    /** MDM 2 to 4.01. */
    public boolean installCertificate(String type, byte[] data, String name, String password) {
        return keystore.install(type, data, name, password);
    }

    /** MDM 5 on: into one of the device's key stores. */
    public boolean installCertificateToKeystore(String type, byte[] data, String name, String password, int keystoreType) {
        // Any keystore type other than KEYSTORE_DEFAULT gives false here, whereas Knox's
        // SecurityPolicy can also install into its other key stores, such as the one for Wi-Fi.
        return keystoreType == KEYSTORE_DEFAULT && keystore.install(type, data, name, password);
    }

    public boolean removeCertificate(String name) {
        return keystore.remove(name);
    }

    public boolean isCertificateInstalled(String name) {
        return keystore.contains(name);
    }

    public List<CertificateInfo> getInstalledCertificates() {
        return keystore.list();
    }
}
