// Stand-in for Samsung Knox's certificate policy (a device service): it keeps the trusted
// certificates and the per-application revocation and OCSP checks it is told.
package com.sec.enterprise.knox.certificate;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CertificatePolicy {
    private final List<X509Certificate> trusted = new ArrayList<>();
    private final Set<String> revocationChecked = new HashSet<>();
    private final Set<String> ocspChecked = new HashSet<>();
    private boolean failureNotification;

    public synchronized boolean addTrustedCertificate(X509Certificate certificate) {
        return !trusted.contains(certificate) && trusted.add(certificate);
    }

    public synchronized boolean removeTrustedCertificate(X509Certificate certificate) {
        return trusted.remove(certificate);
    }

    public synchronized List<X509Certificate> getTrustedCertificates() {
        return new ArrayList<>(trusted);
    }

    public synchronized boolean enableRevocationCheck(String packageName, boolean enable) {
        if (enable) {
            revocationChecked.add(packageName);
        } else {
            revocationChecked.remove(packageName);
        }
        return true;
    }

    public synchronized boolean isRevocationCheckEnabled(String packageName) {
        return revocationChecked.contains(packageName);
    }

    public synchronized boolean enableOcspCheck(String packageName, boolean enable) {
        if (enable) {
            ocspChecked.add(packageName);
        } else {
            ocspChecked.remove(packageName);
        }
        return true;
    }

    public synchronized boolean isOcspCheckEnabled(String packageName) {
        return ocspChecked.contains(packageName);
    }

    public synchronized boolean enableCertificateFailureNotification(boolean enable) {
        failureNotification = enable;
        return true;
    }

    public synchronized boolean isCertificateFailureNotificationEnabled() {
        return failureNotification;
    }
}
