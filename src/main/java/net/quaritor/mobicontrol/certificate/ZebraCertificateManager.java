/*
 * Certificate manager variant for Zebra devices. It reads metadata by first opening the bytes as a
 * PKCS12 key store and using its first alias, and falls back to the base parser when that fails.
 * Before installing, it asks the device credential manager to unlock storage if the state is not
 * USABLE. Refresh installs pending certificates on the injected executor, and forceUnlock is the
 * package-level hook for an unlock with the true flag.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.device.security.DeviceCredentialManager;
import net.quaritor.mobicontrol.device.security.CredentialStorageState;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;

public class ZebraCertificateManager extends BaseCertificateManager {

    private final ExecutorService executor;
    /**
     * The same object the base class gets as its key-status source, kept here to query state and
     * unlock.
     */
    private final DeviceCredentialManager securityDevice;
    private final Logger logger;

    @Inject
    public ZebraCertificateManager(final CredentialStorage credentialStorage, final DeviceCredentialManager securityDevice,
                                   final PersistentCertificateMetadataStorage metadataStorage,
                                   final CertificateDataStore fileStore, final PendingCertificateStore pendingStore, final ExecutorService executor,
                                   final PendingActionManager pendingActions, final MessageBus messageBus, final Context context, final Logger logger) {
        super(securityDevice, credentialStorage, metadataStorage, fileStore, pendingStore, pendingActions, messageBus, context, logger);
        this.executor = executor;
        this.securityDevice = securityDevice;
        this.logger = logger;
    }

    @Override
    protected void onCleared() {

    }

    @Override
    protected Optional<CertificateMetadata> parseCertificateMetadata(byte[] rawCert, String pass) {
        CertificateMetadata metadata = null;
        try {
            KeyStore keyStore = KeyStore.getInstance(CertificateType.PKCS12.asString());
            // Failures of the kinds caught below, while opening the bytes as PKCS12 with this
            // password, send parsing to the base parser.
            keyStore.load(new ByteArrayInputStream(rawCert), pass.toCharArray());
            // Only the first alias is used; an empty store throws NoSuchElementException, which is
            // caught and leads to the fallback.
            String alias = keyStore.aliases().nextElement();
            X509Certificate x509Cert = (X509Certificate) keyStore.getCertificate(alias);
            if(x509Cert != null) {
                // A present certificate that is not X509 throws ClassCastException, caught below;
                // a null certificate also leaves metadata null.
                metadata = new CertificateMetadata(alias, x509Cert, CertificateOrigin.MANAGED);
            }
        } catch (KeyStoreException e) {
            logError(e);
        } catch (CertificateException e) {
            logError(e);
        } catch (NoSuchAlgorithmException e) {
            logError(e);
        } catch (IOException e) {
            logError(e);
        } catch (ClassCastException e) {
            logError(e);
        } catch(NoSuchElementException e) {
            logError(e);
        }
        // Any caught failure or a null certificate leaves metadata null, so the same bytes and
        // password go to the base parser.
        return metadata != null ? Optional.of(metadata) : super.parseCertificateMetadata(rawCert, pass);
    }

    private void logError(final Exception e) {
        getLogger().error("[ZebraCertificateManager][getCertificateMetaData] Failed", e);
    }

    @Override
    protected void onStartup() {

    }

    @Override
    protected void onRefresh() {
        // Installation runs later on the executor, and onRefresh returns before it finishes.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                installPendingCertificates();
            }
        });
    }

    @Override
    protected boolean ensureStorageUsable(byte[] data, CertificateType certificateType, String certPath, CertificateMetadata metadata) {
        boolean result = true;
        final CredentialStorageState status = securityDevice.getCredentialStorageState();
        // USABLE returns true at once; any other state returns whatever
        // unlockCredentialStorage(false) reports.
        if (status != CredentialStorageState.USABLE) {
            logger.warn("[ZebraCertificateManager][isCredentialStorageUsable]Certificate storage is unusable. State[%s]. Attempting to force " +
                    "unlock and then install", status);
            result = securityDevice.unlockCredentialStorage(false);
        }
        return result;
    }

    void forceUnlock() {
        // Passes true rather than false. MotoCertBootCompleteListener calls this on boot when
        // certificates are recorded, and the result is ignored.
        securityDevice.unlockCredentialStorage(true);
    }

}
