/*
 * Opens a PKCS#12 blob as a KeyStore and returns the public and private key of the first alias
 * that holds both a private key and a certificate.
 */
package net.quaritor.mobicontrol.certificate;

import java.io.ByteArrayInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

/**
 * Takes the key pair out of a PKCS#12 file.
 */
public final class CertificateKeyExtractor {
    private CertificateKeyExtractor() {
    }

    public static KeyPairHolder extractKeyPair(final byte[] pkcs12, final String password) throws CertificateKeyException {
        try {
            // A null password is treated as an empty one, and the same secret unlocks both the
            // store and each key.
            final char[] secret = password == null ? new char[0] : password.toCharArray();
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(pkcs12), secret);
            final Enumeration<String> aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                final Key key = keyStore.getKey(alias, secret);
                final Certificate certificate = keyStore.getCertificate(alias);
                if (key instanceof PrivateKey && certificate != null) {
                    return new KeyPairHolder(certificate.getPublicKey(), (PrivateKey) key);
                }
            }
        } catch (final Exception e) {
            // Any load or key failure, such as a wrong password, surfaces as one checked exception
            // that wraps the cause.
            throw new CertificateKeyException("cannot read the key pair", e);
        }
        // Reached when no alias pairs a private key with a certificate, for example a store that
        // holds trusted certificates only.
        throw new CertificateKeyException("no key pair in the file", null);
    }
}
