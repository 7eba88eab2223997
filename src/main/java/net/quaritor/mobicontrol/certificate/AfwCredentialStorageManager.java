/*
 * Installs and removes credentials through DevicePolicyManager under the admin component, and
 * records each alias it installs in AfwCertAliasStore. Removal and isCredentialInstalled go only
 * by that record, so a credential not installed here is reported absent and is not removed. PKCS12
 * data installs a key pair with its chain, and any other type installs as a CA certificate. The
 * enabled flag gates installCredential only.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Enumeration;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.logging.Logger;

/**
 * Credential storage of an Android for Work profile or device: the agent, as its owner, installs
 * through DevicePolicyManager and remembers the aliases it installed. While switched off it
 * installs nothing. The storage and its toggle are one object.
 */
@Singleton
public class AfwCredentialStorageManager implements CredentialStorage, CertificateStorageToggle {
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;
    private final AfwCertAliasStore aliasStore;
    private final Logger logger;
    /**
     * Starts true; volatile so a toggle made on one thread is seen by installs on another.
     */
    private volatile boolean enabled = true;

    @Inject
    public AfwCredentialStorageManager(final Context context, @Admin final ComponentName admin,
                                       final AfwCertAliasStore aliasStore, final Logger logger) {
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = admin;
        this.aliasStore = aliasStore;
        this.logger = logger;
    }

    @Override
    public boolean installCredential(final String alias, final byte[] certData, final CertificateType certificateType, final String password) {
        if (!enabled) {
            logger.warn("[AfwCredentialStorageManager][installCredential] - storage switched off, %s not installed", alias);
            return false;
        }
        boolean installed = false;
        try {
            if (certificateType == CertificateType.PKCS12) {
                // A null password becomes an empty array, and the same secret both opens the store
                // and reads the key.
                final char[] secret = password == null ? new char[0] : password.toCharArray();
                final KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(certData), secret);
                final Enumeration<String> aliases = keyStore.aliases();
                // Key entries are tried in order until one installs; a file with no key entry
                // leaves installed false.
                while (!installed && aliases.hasMoreElements()) {
                    final String entry = aliases.nextElement();
                    if (keyStore.isKeyEntry(entry)) {
                        final Certificate[] chain = keyStore.getCertificateChain(entry);
                        installed = devicePolicyManager.installKeyPair(admin, (PrivateKey) keyStore.getKey(entry, secret), chain, alias, true);
                    }
                }
            } else {
                installed = devicePolicyManager.installCaCert(admin, certData);
            }
        } catch (final Exception e) {
            logger.error(e, "[AfwCredentialStorageManager][installCredential] - %s failed", alias);
        }
        if (installed) {
            // The alias is recorded only after the policy manager has accepted the credential.
            aliasStore.addAlias(alias);
        }
        return installed;
    }

    @Override
    public boolean removeCredential(final String alias, final boolean isCa) {
        // An alias not in the record returns false without calling the policy manager.
        if (!aliasStore.hasAlias(alias)) {
            return false;
        }
        // A key pair is removed by its alias; a CA certificate has to be found by its content
        // first.
        final boolean removed = isCa ? uninstallCaCertificate(alias) : devicePolicyManager.removeKeyPair(admin, alias);
        if (removed) {
            aliasStore.removeAlias(alias);
        }
        return removed;
    }

    /** A CA certificate is found among the installed ones by the alias its metadata gives it. */
    private boolean uninstallCaCertificate(final String alias) {
        for (final byte[] installed : devicePolicyManager.getInstalledCaCerts(admin)) {
            // Parsed with no password. An installed certificate whose metadata can't be read, or
            // whose alias differs, is passed over, and only the first match is uninstalled.
            final com.google.common.base.Optional<CertificateMetadata> metadata = CertificateUtils.parseMetadata(installed, null);
            if (metadata.isPresent() && alias.equals(metadata.get().getAlias())) {
                devicePolicyManager.uninstallCaCert(admin, installed);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCredentialInstalled(final String alias) {
        return aliasStore.hasAlias(alias);
    }

    @Override
    public void setEnabled(final boolean enable) {
        enabled = enable;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
