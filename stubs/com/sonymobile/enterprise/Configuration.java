// Stand-in for Sony's enterprise Configuration API (a device service): it keeps the certificates it
// is given, by store (0 CA certificates, 1 keys, 2 user certificates), usage and name, so that
// listing returns what was installed. A PKCS#12 file opens only with its password.
package com.sonymobile.enterprise;

import android.content.ComponentName;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Configuration {
    private final Set<String> entries = new LinkedHashSet<>();

    private static String entry(int store, int usage, String name) {
        return store + "/" + usage + "/" + name;
    }

    public int installCertFromPkcs12(ComponentName admin, byte[] pkcs12, String password, String alias, int usage) {
        try {
            KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(pkcs12), password.toCharArray());
        } catch (Exception e) {
            return -1;
        }
        synchronized (entries) {
            entries.add(entry(1, usage, alias));
            entries.add(entry(2, usage, alias));
        }
        return 0;
    }

    /** A CA certificate is named by the common name of its subject. */
    public int installCertFromDer(ComponentName admin, byte[] der, int usage) {
        try {
            final X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            final String subject = certificate.getSubjectX500Principal().getName();
            final String name = subject.replaceAll("(?i)^.*CN=([^,]*).*$", "$1");
            synchronized (entries) {
                entries.add(entry(0, usage, name));
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean removeCertificate(ComponentName admin, int store, int usage, String name) {
        synchronized (entries) {
            return entries.remove(entry(store, usage, name));
        }
    }

    public List<String> listCertificates(int store, int usage) {
        final List<String> names = new ArrayList<>();
        final String prefix = store + "/" + usage + "/";
        synchronized (entries) {
            for (final String entry : entries) {
                if (entry.startsWith(prefix)) {
                    names.add(entry.substring(prefix.length()));
                }
            }
        }
        return names;
    }
}
