/*
 * Implements CredentialStorage by forwarding each call to a SecurityPolicy, and logs only the
 * install result.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.enterprise.SecurityPolicy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.logging.Logger;

/**
 * Credential storage through the Samsung SecurityPolicy (MDM 2 to 4.01).
 */
public class CertificateStorageAdapter implements CredentialStorage {
    private final SecurityPolicy securityPolicy;
    private final Logger logger;

    @Inject
    public CertificateStorageAdapter(final SecurityPolicy securityPolicy, final Logger logger) {
        this.securityPolicy = securityPolicy;
        this.logger = logger;
    }

    /**
     * Lets subclasses reach the policy for calls this class does not wrap.
     */
    protected SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    @Override
    public boolean installCredential(final String name, final byte[] certData, final CertificateType certificateType, final String password) {
        // The policy takes its arguments in a different order from this method: the type as a
        // string, the bytes, the name, then the password.
        final boolean result = securityPolicy.installCertificate(certificateType.asString(), certData, name, password);
        logger.debug("[CertificateStorageAdapter][installCredential] - %s: %s", name, result);
        return result;
    }

    @Override
    public boolean removeCredential(final String name, final boolean isCa) {
        // The isCa flag is not used here; removal goes by name alone.
        return securityPolicy.removeCertificate(name);
    }

    @Override
    public boolean isCredentialInstalled(final String name) {
        return securityPolicy.isCertificateInstalled(name);
    }
}
