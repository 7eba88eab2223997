// Stand-in for Samsung Knox's EnterpriseVpnPolicy, certificate calls only (device service): it
// keeps the client certificates it is given per VPN type.
package android.app.enterprise;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnterpriseVpnPolicy {
    private final Map<String, KnoxKeystore> clientStores = new HashMap<>();

    public synchronized boolean installClientCertificate(String vpnType, byte[] pkcs12, String password) {
        KnoxKeystore store = clientStores.get(vpnType);
        if (store == null) {
            store = new KnoxKeystore();
            clientStores.put(vpnType, store);
        }
        return store.install("PKCS12", pkcs12, String.valueOf(java.util.Arrays.hashCode(pkcs12)), password);
    }

    public synchronized List<CertificateInfo> getClientCertificates(String vpnType) {
        final KnoxKeystore store = clientStores.get(vpnType);
        return store == null ? null : store.list();
    }
}
