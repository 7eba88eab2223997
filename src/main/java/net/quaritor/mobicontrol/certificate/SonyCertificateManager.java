/*
 * Certificate installer for Sony devices that never installs on the calling path. Each certificate
 * is parsed and given an alias. If the key store lacks it, it is queued in the pending store under
 * issuer common name, serial and usage, together with a key-store unlock request and a single
 * INSTALL_CERTIFICATE pending action. installPendingCertificates drains the queue and saves
 * metadata and file data only after each successful install. Removal falls back to the CA alias
 * scheme, and queued data that fails to parse is pushed to the message bus and the error reporter.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.core.resources.R;
import net.quaritor.mobicontrol.device.security.DeviceCredentialManager;
import net.quaritor.mobicontrol.device.security.CredentialStorageState;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.reporting.ErrorReporter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Installer for the listed Sony models. Certificates not already installed are queued in
 * pendingStore, and installPendingCertificates installs them once credential storage is unlocked.
 * One per injector, whichever key it is bound under.
 */
@Singleton
public class SonyCertificateManager extends BaseCertificateManager implements ScreenCallback {

    /**
     * Passed as certPath on reimport; only the metadata parsed from the stored bytes decides the
     * alias.
     */
    public static final String REIMPORT_CERT_ALIAS = "SONY_REIMPORT_CERT";

    private final ErrorReporter reporter;
    private final DeviceCredentialManager keyStatus;
    /**
     * Held as the Sony type rather than CredentialStorage, to reach the usage-aware install and
     * lookup calls.
     */
    private final SonyCredentialStorageManager credentialStorage;
    private final CertificateMetadataStore metadataStore;
    private final CertificateDataStore fileStore;
    private final PendingCertificateStore pendingStore;
    private final PendingActionManager pendingActions;
    private final Context context;
    private final Logger logger;

    @Inject
    public SonyCertificateManager(@NotNull final ErrorReporter reporter, @NotNull final PendingActionManager pendingActions,
            @NotNull final DeviceCredentialManager keyStatus,
            @NotNull final SonyCredentialStorageManager credentialStorage, @NotNull final CertificateMetadataStore metadataStore, @NotNull final CertificateDataStore fileStore, @NotNull final PendingCertificateStore pendingStore,
            @NotNull final MessageBus messageBus, @NotNull final Context context, @NotNull final Logger logger) {
        super(keyStatus, credentialStorage, metadataStore, fileStore, pendingStore, pendingActions, messageBus, context, logger);
        this.reporter = reporter;
        this.keyStatus = keyStatus;
        this.credentialStorage = credentialStorage;
        this.metadataStore = metadataStore;
        this.pendingStore = pendingStore;
        this.fileStore = fileStore;
        this.pendingActions = pendingActions;
        this.context = context;
        this.logger = logger;
    }

    @Override
    public boolean hasCertificates() {
        // Always true, whatever is stored.
        return true;
    }

    @Override
    public boolean addCertificate(final String certPath, final byte[] data, final CertificateType certificateType, final String pass, final String protocol) {
        // Older entry point: the protocol becomes the pending entry id, and usage defaults to VPN
        // and apps.
        return installCertificate(certPath, data, certificateType, pass, protocol, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    @Override
    public boolean installCertificate(final String certPath, final byte[] data, final CertificateType certificateType, final String pass, final String id, final CertificateUsage usage) {
        // Returns false only when metadata cannot be parsed. A certificate already present and a
        // newly queued one both yield true, so true does not mean it is installed yet.
        boolean result = false;
        final Optional<CertificateMetadata> certificateMetadataOptional = CertificateUtils.parseMetadata(data, pass);
        if (!isMetadataPresent(certPath, certificateMetadataOptional)) {
            logger.warn("[SonyCertificateManager][addCertificate] Metadata is not present");
        } else {
            final CertificateType detectedCertType = CertificateUtils.detectCertificateType(data, pass);
            // The detected type wins: the caller's type is only logged and the queued entry
            // carries detectedCertType, which is what lets reimport pass null.
            if(detectedCertType != certificateType){
                logger.warn("[SonyCertificateManager][addCertificate] corrected certificate type to %s", detectedCertType);
            }
            final CertificateMetadata metadata = certificateMetadataOptional.get();
            // For a CA certificate this also rewrites the alias inside metadata before it is used
            // below.
            final String alias = createAliasAndUpdateMetadata(metadata, data, pass);

            result = isCertificateInstalled(alias, usage);
            if (!result) {
                // Checks issuer common name, serial and usage. addForPendingInstall then checks
                // issuer and serial only, so a certificate queued for another usage reaches that
                // method but is not stored again.
                if (isPendingInstall(metadata, usage)) {
                    logger.debug("[SonyCertificateManager][addCertificate] cert is already pending install");
                } else {
                    logger.info("[SonyCertificateManager][addCertificate] adding cert to pending list");
                    // The entry is keyed by the issuer common name.
                    addForPendingInstall(data, detectedCertType, pass, CertificateUtils.getCommonName(metadata.getIssuer()), metadata.getSerialNumber(), alias, null, null, id, usage);
                }
                result = true;
            } else {
                logger.warn("[SonyCertificateManager][addCertificate] Cert already installed");
                // Already in the key store, so only the bytes and password are saved again for
                // this metadata, with nothing queued.
                saveCertificateData(data, pass, metadata);
            }
        }
        return result;
    }

    @Override
    public boolean reimportCertificate(final String issuerDn, final String serial, final CertificateUsage usage) {
        // Looks up by issuer DN and serial; no match returns false without touching storage.
        final CertificateMetadata metadata = metadataStore.findByIssuerAndSerial(issuerDn, serial);
        if (metadata == null) {
            return false;
        }

        // Re-runs the normal queueing path on the saved bytes and password with a null type, which
        // installCertificate replaces with the detected one.
        return installCertificate(REIMPORT_CERT_ALIAS, fileStore.getCertificateContent(metadata), null, fileStore.getCertificatePassword(metadata), "", usage);

    }

    @Override
    public boolean isCertificateInstalled(final String alias, final CertificateUsage usage) {
        return credentialStorage.isCertificateInstalled(alias, usage);
    }

    /***
     * All pending installation will be marked with USAGE_VPN_AND_APPS usage
     *
     */
    @Override
    protected void queueForPendingInstall(byte[] data, CertificateType certificateType, String pass, String issuer, String serialNumber, String alias, @Nullable byte[] privateData, @Nullable byte[] sharedData, String protocol) {
        // Delegating with a fixed usage keeps base-class queueing on the same dedupe and
        // scheduling path as direct installs.
        addForPendingInstall(data, certificateType, pass, issuer, serialNumber, alias, privateData, sharedData, protocol, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    /**
     * Stores at most one entry per issuer and serialNumber. The unlock request and the
     * scheduling still run on every call, duplicates included.
     */
    protected void addForPendingInstall(byte[] data, CertificateType certificateType, String pass, String issuer, String serialNumber, String alias, @Nullable byte[] privateData, @Nullable byte[] sharedData, String protocol, CertificateUsage usage) {
        Optional<PendingCertificateStore.PendingCertificate> previous = pendingStore.findPendingCertificate(issuer, serialNumber);
        if (previous.isPresent()) {
            logger.debug("[SonyCertificateManager][addForPendingInstall] Certificate '%s-%s' is already in pending storage", issuer, serialNumber);
        } else {
            logger.debug("[SonyCertificateManager][addForPendingInstall] Storing cert '%s-%s' for later installation", issuer, serialNumber);
            pendingStore.addPendingCertificateForUsage(issuer, serialNumber, data, certificateType, pass, alias, privateData, sharedData, protocol, usage);
        }
        // Both run even for duplicates, so an unlock request and a pending action removed since
        // the last add are put back on every add.
        requestKeyStoreUnlock();
        schedulePendingInstallAction();
    }

    private void schedulePendingInstallAction() {
        // At most one INSTALL_CERTIFICATE action exists; it covers the whole queue and is removed
        // once the queue empties.
        if (pendingActions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty()) {
            pendingActions
                    .addPendingAction(new PendingAction(
                            PendingActionType.INSTALL_CERTIFICATE,
                            context.getString(R.string.pending_certificate_installation_label),
                            context.getString(R.string.pending_certificate_installation_detail)));
        }
    }

    private void requestKeyStoreUnlock() {
        // Only a state other than USABLE triggers the request, with false as the unlock flag;
        // ZebraCertificateManager.forceUnlock passes true instead.
        if (keyStatus.getCredentialStorageState() != CredentialStorageState.USABLE) {
            logger.warn("[SonyCertificateManager][requestKeyStoreUnlock] Requesting credential storage to be unlocked!");
            keyStatus.unlockCredentialStorage(false);
        }
    }

    @Override
    public void installPendingCertificates() {
        // Locked storage leaves both the queue and the pending action untouched for a later call.
        if (!keyStatus.isCredentialStorageUnlocked()) {
            logger.warn("[SonyCertificateManager][installPendingCertificates] Cannot install pending certs, status=%s", keyStatus.getCredentialStorageState());
        } else {
            for (final PendingCertificateStore.PendingCertificate pendingCertificate : pendingStore.getPendingCertificates()) {
                final Optional<CertificateMetadata> certificateMetadata = CertificateUtils.parseMetadata(pendingCertificate.getCertificateBytes(), pendingCertificate.getPassword());
                if (certificateMetadata.isPresent()) {
                    // The alias is recomputed from the stored bytes rather than taken from the
                    // entry, so CA certificates again get their subject common name.
                    final String alias = createAliasAndUpdateMetadata(certificateMetadata.get(), pendingCertificate.getCertificateBytes(), pendingCertificate.getPassword());
                    if (installAndStore(pendingCertificate.getCertificateBytes(), pendingCertificate.getCertificateType(), pendingCertificate.getPassword(), certificateMetadata.get(),
                            alias, pendingCertificate.getUsage())) {
                        // Only a successful install removes the entry, matched by issuer DN,
                        // serial and this entry's usage; a failed entry is tried again on the next
                        // call.
                        pendingStore.removeMatchingPendingCertificate(pendingCertificate.getIssuerDn(), pendingCertificate.getSerialNumber(), CertificateUsageFilter.of(pendingCertificate.getUsage()));
                    } else {
                        logger.error("[SonyCertificateManager][installPendingCertificates] failed to install cert - %s", pendingCertificate.getLabel());
                    }
                } else {
                    // Unparseable data is reported but not removed, so it is reported again on
                    // each later drain.
                    logInstallFailure(pendingCertificate.getLabel());
                }
            }
            // Re-read after the loop; the pending action is dropped only when nothing is left
            // queued.
            if (pendingStore.getPendingCertificates().isEmpty()) {
                pendingActions.removePendingActions(PendingActionType.INSTALL_CERTIFICATE);
            }
        }
    }

    protected boolean installAndStore(byte[] data, CertificateType certificateType, String pass, CertificateMetadata metadata, String alias, CertificateUsage usage) {
        boolean success = false;
        // The storage install comes first, so metadata, file data and the change notice are
        // recorded only for certificates that actually went in.
        if (credentialStorage.installCertificate(alias, data, certificateType,pass, usage)) {
            metadataStore.saveCertificate(metadata);
            fileStore.updateCertificate(metadata, data, pass);
            notifyCertificateChanged();
            success = true;
        }
        return success;
    }

    @Override
    protected boolean removeCertificate(final String alias, final CertificateMetadata metadata) {
        // The base removal is tried first; only its failure leads to the common-name retry.
        boolean result = super.removeCertificate(alias, metadata);
        if (!result) {
            final String commonName = CertificateUtils.getCommonName(metadata.getSubject());
            logger.debug("[SonyCertificateManager][removeCertificate] attempting to delete cert with Common Name: %s", commonName);
            // Matches the alias that createAliasAndUpdateMetadata gives CA certificates, so a CA
            // installed under its subject common name can still be removed. The removal is always
            // requested as CA here.
            result = credentialStorage.removeCredential(commonName, true);
            if (result) {
                logger.debug("[SonyCertificateManager][removeCertificate] Certificate deleted [%s] from storage", alias);
                metadataStore.deleteCertificate(metadata);
            }
        }
        return result;
    }

    @Override
    protected void onCleared() {
        // no impl
    }

    @Override
    protected void onStartup() {
        // Both kinds are cleared at startup, so neither an unlock nor an install action remains
        // until a new certificate is queued.
        pendingActions.removePendingActions(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
        pendingActions.removePendingActions(PendingActionType.INSTALL_CERTIFICATE);
    }

    @Override
    protected void onRefresh() {

    }

    private void logInstallFailure(final String label) {
        logger.error("[SonyCertificateManager][logAndDisplayErrorMessage] failed to install cert, data was corrupted (%s)", label);
        final String message = context.getString(R.string.certificate_install_fail, label);
        // The localized text goes both to the message bus as a device error and to the error
        // reporter.
        getMessageBus().sendMessage(DsMessage.make(message, EventType.DEVICE_ERROR, MessageLevel.ERROR));
        reporter.report(message);
    }

    private boolean isPendingInstall(CertificateMetadata metadata, CertificateUsage usage) {
        // The key uses the issuer's common name, the same form installCertificate stores.
        return pendingStore.findPendingCertificateForUsage(CertificateUtils.getCommonName(metadata.getIssuer()), metadata.getSerialNumber(), usage).isPresent();
    }

    private String createAliasAndUpdateMetadata(final CertificateMetadata metadata, final byte[] data, final String pass) {
        String alias = metadata.getAlias();

        final Certificate certificate = CertificateUtils.parseCertificate(data, pass);

        // Only X509 CA certificates get a new alias. A non-X509 or end-entity certificate, or a
        // null parse result, keeps the alias already in metadata.
        if (certificate instanceof X509Certificate && CertificateUtils.isCaCertificate((X509Certificate) certificate)) {
            final String commonName = CertificateUtils.getCommonName(metadata.getSubject());
            alias = commonName;
            // metadata is changed in place, so the caller's object carries the new alias into
            // later saves.
            metadata.setAlias(commonName);
            logger.info("[SonyCertificateManager][createAliasAndUpdateMetadata] setting alias to: %s", alias);
        }

        return alias;
    }

}
