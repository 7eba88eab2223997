/*
 * Reads a PKCS#12 blob once, in the constructor, and keeps only the certificate chain of its first
 * key entry; the other instance methods answer from that chain. A file with no key entry still
 * parses but yields an empty chain, which isValid reports as false. The static helpers toAlias and
 * launchInstaller don't touch any parsed state.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.util.Enumeration;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * Opens a PKCS#12 file with its password and gives its certificate chain.
 */
public class Pkcs12Parser {
    private final Certificate[] chain;

    /**
     * Consumes the buffer from its position to its limit, so the caller's buffer has nothing
     * remaining afterwards. A null password is tried as an empty one. Any load failure, such as a
     * wrong password, is logged and rethrown as CertificateException.
     */
    public Pkcs12Parser(final Logger logger, final ByteBuffer data, final String password) throws CertificateException {
        final byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        Certificate[] found = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(bytes), password == null ? new char[0] : password.toCharArray());
            final Enumeration<String> aliases = keyStore.aliases();
            // Stops at the first key entry in the key store's alias order and passes over entries
            // that hold only a certificate.
            while (found == null && aliases.hasMoreElements()) {
                final String alias = aliases.nextElement();
                if (keyStore.isKeyEntry(alias)) {
                    found = keyStore.getCertificateChain(alias);
                }
            }
        } catch (final Exception e) {
            logger.error("[Pkcs12Parser] - cannot open the file", e);
            throw new CertificateException("cannot open the PKCS#12 file", e);
        }
        chain = found == null ? new Certificate[0] : found;
    }

    /** True when the file holds a key with its certificate chain. */
    public boolean isValid() {
        return chain.length > 0;
    }

    public Certificate[] getCertificateChain() {
        // Returns a copy of the array, so callers can't reorder the stored chain; the certificates
        // themselves are shared.
        return chain.clone();
    }

    /** The encoded issuing certificate, the last of the chain; null when the chain has one. */
    @Nullable
    public byte[] getCaCertificate() {
        try {
            // For a three-certificate chain this encodes chain[2]. An empty chain also gives null.
            return chain.length > 1 ? chain[chain.length - 1].getEncoded() : null;
        } catch (final CertificateEncodingException e) {
            return null;
        }
    }

    /** A PKCS#12 file carries no certificate request. */
    @Nullable
    public byte[] getCertificateRequest() {
        return null;
    }

    /** The alias form key stores accept: letters, digits, '_', '.' and '-'. */
    public static String toAlias(final String name) {
        // Each other character becomes one underscore, so "My Cert#1" gives "My_Cert_1".
        return name == null ? null : name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /** Hands the certificate to the agent's install screen, where the user confirms it. */
    public static void launchInstaller(final Context context, final Logger logger, final String alias, final String password) {
        logger.info("[Pkcs12Parser][launchInstaller] - asking the user to install %s", alias);
        // The intent is limited to this app's package. The new-task flag lets it start from a
        // context that isn't an activity.
        context.startActivity(new Intent("net.quaritor.mobicontrol.CERTIFICATE_INSTALL")
                .setPackage(context.getPackageName())
                .putExtra("alias", alias)
                .putExtra("password", password)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
