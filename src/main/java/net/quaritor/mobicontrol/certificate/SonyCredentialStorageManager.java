/*
 * Maps CredentialStorage calls onto int-coded key store operations. Installs branch by type to a
 * PKCS12 or DER call that carries a usage value. Lookups check one or two certificate lists by
 * usage code, and removals pass fixed numeric arguments. Each install result code is logged by its
 * meaning.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;

import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * CredentialStorage over SonyCertConfigurationWrapper. Install calls return int codes, and only 0
 * counts as success. One per injector: the Sony key store it wraps is the device's one.
 */
@Singleton
public class SonyCredentialStorageManager implements CredentialStorage {

    private final SonyCertConfigurationWrapper keyStore;
    private final Logger logger;

    @Inject
    public SonyCredentialStorageManager(@NotNull final SonyCertConfigurationWrapper keyStore,
            @NotNull final Logger logger) {
        this.keyStore = keyStore;
        this.logger = logger;
    }

    @Override
    public boolean installCredential(final String certPath, final byte[] data, final CertificateType certificateType, final String pass) {
        boolean result = false;
        logger.info("[SonyCredentialStorageManager][installCertificate] Installing certificate: %s", certPath);
        // Only PKCS12 and CERT reach the key store, under VPN-and-apps usage; any other type, null
        // included, returns false without a call.
        if (certificateType == CertificateType.PKCS12 || certificateType == CertificateType.CERT) {
            result = doInstall(certPath, data, certificateType, pass, CertificateUsage.USAGE_VPN_AND_APPS);
        } else {
            logger.error("[SonyCredentialStorageManager][installCertificate] Unknown certificate type: %s", certificateType);
        }
        return result;
    }

    /**
     * Usage-aware variant used by SonyCertificateManager. It skips the type check, so doInstall's
     * fallback handles any other type.
     */
    public boolean installCertificate(final String certPath, final byte[] data, final CertificateType certificateType, final String pass, final CertificateUsage usage) {
        logger.info("[SonyCredentialStorageManager][installCertificate] Installing certificate: %s to %s", certPath, usage);
        return doInstall(certPath, data, certificateType, pass, usage);
    }

    private boolean doInstall(final String certPath, final byte[] data, final CertificateType certificateType, final String pass, final CertificateUsage usage){
        // Starts as ERROR_CODE, so a type that matches neither branch is logged as unknown and
        // fails the == 0 test.
        int result = SonyCertConfigurationWrapper.ERROR_CODE;
        if (certificateType == CertificateType.PKCS12) {
            // The PKCS12 install takes the password and certPath; the DER path uses neither.
            result = keyStore.installCertFromPkcs12(data, pass, certPath, usage.getValue());
        } else if (certificateType == CertificateType.CERT) {
            // Installs take usage.getValue(), while isCertificateInstalled converts usage with
            // keyStore.toUsageCode.
            result = keyStore.installCertFromDer(data, usage.getValue());
        }
        logInstallResult(result);
        return result == 0;
    }


    @Override
    public boolean removeCredential(final String alias, final boolean isCa) {
        logger.info("[SonyCredentialStorageManager][removeCertificate] deleting %s | is CA: %s", alias, isCa);
        final boolean result;
        if (isCa) {
            // A CA is removed with one call and a non-CA with three; for a non-CA, true means
            // either of the first two calls succeeded.
            result = keyStore.removeCertificate(0, 0, alias);
        } else {
            final boolean result1 = keyStore.removeCertificate(2, 0, alias);
            final boolean result2 = keyStore.removeCertificate(1, 0, alias);
            keyStore.removeCertificate(2, 2, alias);
            result = result1 || result2;
        }
        logger.info("[SonyCredentialStorageManager][removeCertificate] deleting success: %s", result);
        return result;
    }

    @Override
    public boolean isCredentialInstalled(final String alias) {
        // This CredentialStorage check always looks under VPN-and-apps usage.
        return isCertificateInstalled(alias, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    public boolean isCertificateInstalled(final String alias, final CertificateUsage usage) {
        logger.info("[SonyCredentialStorageManager][isCertificateInstalled] alias: %s | usage: %s", alias, usage);
        boolean isFound = false;
        final int usageAsInt = keyStore.toUsageCode(usage);
        // When toUsageCode returns 2, the list under first argument 0 is skipped. Otherwise that
        // list is searched first, and the list under first argument 2 is searched only if the
        // alias is still missing.
        if (usageAsInt != 2) {
            final List<String> certificates = keyStore.listCertificates(0, usageAsInt);
            // The match is exact String equality on the alias, via List.contains.
            isFound = certificates.contains(alias);
        }
        if (!isFound) {
            final List<String> pemCerts = keyStore.listCertificates(2, usageAsInt);
            isFound = pemCerts.contains(alias);
        }
        logger.info("[SonyCredentialStorageManager][isCertificateInstalled] is found: %s", isFound);
        return isFound;
    }

    private void logInstallResult(final int result) {
        // ERROR_CODE must differ from 0, -1, -2 and -3, because duplicate case labels would not
        // compile; any unlisted code lands in default.
        switch(result) {
            case 0:
                logger.info("[SonyCredentialStorageManager][logCertificateInstallationResult] successfully installed");
                break;
            case -1:
                logger.error("[SonyCredentialStorageManager][logCertificateInstallationResult] failed to install certificate");
                break;
            case -2 :
                logger.warn("[SonyCredentialStorageManager][logCertificateInstallationResult] keystore locked");
                break;
            case -3:
                logger.warn("[SonyCredentialStorageManager][logCertificateInstallationResult] user cancelled installation");
                break;
            case SonyCertConfigurationWrapper.ERROR_CODE:
                logger.error("[SonyCredentialStorageManager][logCertificateInstallationResult] unknown certificate type");
                break;
            default:
                logger.error("[SonyCredentialStorageManager][logCertificateInstallationResult] unknown response: %d", result);
                break;
        }
    }
}
