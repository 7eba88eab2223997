/*
 * CredentialStorage backed by an EnterpriseCertificateService that it creates itself from the
 * Context. Install and remove turn service exceptions into a logged error and a false result; the
 * installed check forwards directly.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.enterprise.certificate.EnterpriseCertificateService;
import net.quaritor.mobicontrol.enterprise.exception.EnterpriseServiceException;
import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class EnterpriseCertificateStorage implements CredentialStorage {

    private static final String TAG = EnterpriseCertificateStorage.class.getSimpleName();

    private final EnterpriseCertificateService enterpriseStore;
    private final Logger logger;

    @Inject
    public EnterpriseCertificateStorage(@NotNull final Context context, @NotNull final Logger logger){
        enterpriseStore = new EnterpriseCertificateService(context);
        this.logger = logger;
    }

    @Override
    public boolean installCredential(final String certPath, final byte[] bytes, final CertificateType certificateType, final String pass){
        boolean result = false;
        try {
            // The type goes in through String.valueOf, so a null type is sent as the text "null".
            // The service takes type, bytes, password and path, which is not this method's
            // parameter order.
            result = enterpriseStore.installCertificate(String.valueOf(certificateType), bytes, pass, certPath);
        } catch (EnterpriseServiceException e) {
            logger.error("[%s][installCertificate] Failed adding certificate, err=%s", TAG, e);
        }
        return result;
    }

    @Override
    public boolean removeCredential(final String certPath, final boolean isCA) {
        boolean result = false;
        try {
            // A CA is removed under the CERT type name, anything else under PKCS12.
            result = enterpriseStore.removeCertificate(String.valueOf(isCA ? CertificateType.CERT : CertificateType.PKCS12), certPath);
        } catch (EnterpriseServiceException e) {
            logger.error("[%s][removeCertificate] Failed removing certificate, err=%s", TAG, e);
        }
        return result;
    }

    @Override
    public boolean isCredentialInstalled(final String path) {
       // Forwarded unchanged; the path is the same key used when installing and removing.
       return enterpriseStore.isCertificateInstalled(path);
    }

}
