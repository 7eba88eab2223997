// Stand-in for Zebra/Symbol's CertInstaller service (a device service): it keeps the CA certificates
// (per store) and client certificates it is given, and lists them.
package com.symbol.proxyapi.bridge;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class CertInstaller {
    private static final Map<Context, CertInstaller> INSTANCES = new WeakHashMap<>();

    private final Map<String, byte[]> caCertificates = new LinkedHashMap<>();
    private final Map<String, byte[]> clientCertificates = new LinkedHashMap<>();

    /** One service per device. */
    public static synchronized CertInstaller getInstanceBlocking(Context context, long timeoutMillis) {
        return INSTANCES.computeIfAbsent(context.getApplicationContext(), key -> new CertInstaller());
    }

    public boolean isServiceReady() {
        return true;
    }

    public synchronized void installCACertificate(String alias, byte[] der, String store) {
        caCertificates.put(store + '/' + alias, der);
    }

    public synchronized void installClientCertificate(String alias, byte[] data) {
        clientCertificates.put(alias, data);
    }

    public synchronized String[] getCACertificateList(String store) {
        return caCertificates.keySet().stream().filter(k -> k.startsWith(store + '/'))
                .map(k -> k.substring(store.length() + 1)).toArray(String[]::new);
    }

    public synchronized byte[] getCACertificateInfo(String alias, String store) {
        return caCertificates.get(store + '/' + alias);
    }

    public synchronized String[] getClientCertificateList() {
        return clientCertificates.keySet().toArray(new String[0]);
    }

    public synchronized byte[] getClientCertificateInfo(String alias) {
        return clientCertificates.get(alias);
    }
}
