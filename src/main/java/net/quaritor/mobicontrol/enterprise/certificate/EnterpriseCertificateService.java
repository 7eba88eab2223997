/*
 * Keeps a PKCS12 key store as one file in the agent's files directory. Every change loads the
 * whole store, edits one alias and writes the whole store back. Each public method is
 * synchronized, so the load, edit and save of one call never interleave with another call on the
 * same instance.
 */
package net.quaritor.mobicontrol.enterprise.certificate;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import net.quaritor.mobicontrol.enterprise.exception.EnterpriseServiceException;

/**
 * The enterprise agent's certificate store: a key store kept in the agent's files. A CERT is kept
 * as a trusted certificate, a PKCS12 as its key and chain, under the given name.
 */
public class EnterpriseCertificateService {
    private static final String STORE_FILE = "enterprise_certificates.p12";
    /**
     * The same password protects the store file and every key entry written into it, whatever
     * password an imported PKCS12 came with.
     */
    private static final char[] STORE_PASSWORD = new char[0];

    private final File file;

    public EnterpriseCertificateService(final Context context) {
        file = new File(context.getFilesDir(), STORE_FILE);
    }

    public synchronized boolean installCertificate(final String type, final byte[] data, final String password, final String name)
            throws EnterpriseServiceException {
        try {
            final KeyStore store = load();
            // The type match is exact and case-sensitive. Any other value, including lower-case
            // pkcs12, is parsed as an X.509 certificate.
            if ("PKCS12".equals(type)) {
                final KeyStore source = KeyStore.getInstance("PKCS12");
                source.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
                // Only the first alias of the imported bundle is taken. A bundle with no aliases
                // throws NoSuchElementException, which the RuntimeException catch turns into
                // EnterpriseServiceException.
                final String alias = source.aliases().nextElement();
                final char[] keyPassword = password == null ? new char[0] : password.toCharArray();
                final Key key = source.getKey(alias, keyPassword);
                // A null key means the alias holds only a certificate, which is then stored as a
                // trusted certificate entry.
                if (key == null) {
                    store.setCertificateEntry(name, source.getCertificate(alias));
                } else {
                    // The key is re-protected with the store's own password and keeps its whole
                    // chain under the caller's name.
                    store.setKeyEntry(name, key, STORE_PASSWORD, source.getCertificateChain(alias));
                }
            } else {
                final Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
                store.setCertificateEntry(name, certificate);
            }
            save(store);
            return true;
        } catch (final GeneralSecurityException | IOException | RuntimeException e) {
            throw new EnterpriseServiceException("cannot install " + name, e);
        }
    }

    public synchronized boolean removeCertificate(final String type, final String name) throws EnterpriseServiceException {
        try {
            final KeyStore store = load();
            // A missing name returns false without rewriting the file.
            if (!store.containsAlias(name)) {
                return false;
            }
            store.deleteEntry(name);
            save(store);
            return true;
        } catch (final GeneralSecurityException | IOException e) {
            throw new EnterpriseServiceException("cannot remove " + name, e);
        }
    }

    public synchronized boolean isCertificateInstalled(final String name) {
        try {
            return load().containsAlias(name);
        } catch (final GeneralSecurityException | IOException e) {
            return false;
        }
    }

    private KeyStore load() throws GeneralSecurityException, IOException {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        // When there is no file yet, loading from null starts an empty store, and the first save
        // creates the file.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, STORE_PASSWORD);
            }
        } else {
            store.load(null, STORE_PASSWORD);
        }
        return store;
    }

    private void save(final KeyStore store) throws GeneralSecurityException, IOException {
        // Opening the stream truncates the file before the store is written.
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, STORE_PASSWORD);
        }
    }
}
