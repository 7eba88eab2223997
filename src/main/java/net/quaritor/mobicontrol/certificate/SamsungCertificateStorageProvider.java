/*
 * Installs each credential with one SecurityPolicy call into the device's default key store. The
 * policy and logger are handed to the base adapter.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.enterprise.SecurityPolicy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Credential storage through the Samsung SecurityPolicy from MDM 5 on, which installs into the
 * device's default key store.
 */
public class SamsungCertificateStorageProvider extends CertificateStorageAdapter {
    @Inject
    public SamsungCertificateStorageProvider(final SecurityPolicy securityPolicy, final Logger logger) {
        super(securityPolicy, logger);
    }

    @Override
    public boolean installCredential(final String name, final byte[] certData, final CertificateType certificateType, final String password) {
        // Returns the policy's own success flag. The type is passed in its string form, and the
        // name and password are passed through unchanged.
        return getSecurityPolicy().installCertificateToKeystore(certificateType.asString(), certData, name, password,
                SecurityPolicy.KEYSTORE_DEFAULT);
    }
}
