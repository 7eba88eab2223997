/*
 * Shared certificate logic over a CredentialStorage and three stores. The metadata store lists and
 * finds certificates, the data store keeps content and password for reimport and the CA check, and
 * the pending store holds certificates that arrived while the storage was unusable. addCertificate
 * parses the data first, then refreshes the records of an alias already installed, installs when
 * the storage is usable, or queues the certificate behind a single INSTALL_CERTIFICATE pending
 * action. installPendingCertificates drains the queue once the storage is unlocked. Every
 * successful install or removal posts CERTIFICATE_CHANGED, and subclasses hook in through
 * onStartup, onRefresh, onCleared and scheduleCredentialUnlock.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.Context;

import com.google.common.base.Optional;

import java.util.List;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.device.security.CredentialStorageState;
import net.quaritor.mobicontrol.device.security.DeviceCredentialManager;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageReceiver;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

import org.jetbrains.annotations.Nullable;

/**
 * The common certificate work: a certificate is read, installed into the profile's credential
 * storage and recorded with its content; while the storage cannot be used it waits in the pending
 * store and is installed once the storage is usable. Subclasses fit the steps to their storage.
 */
@Managed
public abstract class BaseCertificateManager implements CertificateInstaller, CertificateStore, ScreenCallback, MessageReceiver {
    /**
     * Action posted on the message bus after each successful install or removal.
     */
    public static final String CERTIFICATE_CHANGED = "net.quaritor.mobicontrol.cert.CERTIFICATE_CHANGED";

    protected final CredentialStorage credentialStorage;
    /**
     * Answers whether the credential storage is usable or unlocked, and is asked to unlock it.
     */
    private final DeviceCredentialManager keyStatus;
    private final CertificateMetadataStore metadataStore;
    private final CertificateDataStore dataStore;
    private final PendingCertificateStore pendingStore;
    /**
     * Holds the user-facing INSTALL_CERTIFICATE entry while certificates wait.
     */
    private final PendingActionManager pendingActions;
    private final MessageBus messageBus;
    private final Context context;
    private final Logger logger;

    protected BaseCertificateManager(final DeviceCredentialManager keyStatus, final CredentialStorage credentialStorage,
                                     final CertificateMetadataStore metadataStore, final CertificateDataStore dataStore,
                                     final PendingCertificateStore pendingStore, final PendingActionManager pendingActions,
                                     final MessageBus messageBus, final Context context, final Logger logger) {
        this.keyStatus = keyStatus;
        this.credentialStorage = credentialStorage;
        this.metadataStore = metadataStore;
        this.dataStore = dataStore;
        this.pendingStore = pendingStore;
        this.pendingActions = pendingActions;
        this.messageBus = messageBus;
        this.context = context;
        this.logger = logger;
    }

    protected Logger getLogger() {
        return logger;
    }

    protected MessageBus getMessageBus() {
        return messageBus;
    }

    protected DeviceCredentialManager getDeviceSecurityManager() {
        return keyStatus;
    }

    protected CredentialStorage getCredentialStorage() {
        return credentialStorage;
    }

    /**
     * Runs on the lifecycle startup event and does nothing here beyond the subclass hook.
     */
    @EventTriggers(@EventFilter("net.quaritor.mobicontrol.lifecycle.startup"))
    public void startup() {
        onStartup();
    }

    /**
     * The user is back, or the device or storage password was set: what waits may install now.
     */
    @EventTriggers({
            @EventFilter("net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT"),
            @EventFilter("net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET"),
            @EventFilter("net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET")})
    public void refresh() {
        onRefresh();
        // onRefresh runs on every refresh; the unlock hook runs only while the storage is
        // unlocked.
        if (keyStatus.isCredentialStorageUnlocked()) {
            scheduleCredentialUnlock();
        }
    }

    /** Any other event handed on (such as boot completed) refreshes too. */
    @Override
    public void receive(final Message message) {
        // Every message this receiver gets is treated as a refresh, whatever its action.
        refresh();
    }

    @Override
    public boolean installCertificate(final String name, final byte[] certData, final CertificateType certificateType,
                                      final String password, final String id) {
        // The id arrives as addCertificate's protocol argument, which is kept only with a queued
        // record; addCertificate detects the type from the data itself.
        return addCertificate(name, certData, certificateType, password, id);
    }

    @Override
    public boolean installCertificate(final String alias, final byte[] certData, final CertificateType certificateType,
                                      final String password, final String id, final CertificateUsage usage) {
        // The usage is not used, so this overload behaves like the one without it.
        return addCertificate(alias, certData, certificateType, password, id);
    }

    /**
     * Installs now when the storage is usable, else queues the certificate; true when installed
     * or queued, false when the data cannot be read or the storage refuses it.
     */
    public boolean addCertificate(final String certPath, final byte[] data, final CertificateType certificateType,
                                  final String pass, final String protocol) {
        final Optional<CertificateMetadata> parsed = parseCertificateMetadata(data, pass);
        if (!isMetadataPresent(certPath, parsed)) {
            return false;
        }
        final CertificateMetadata metadata = parsed.get();
        final String alias = metadata.getAlias();
        // An alias already in storage is not reinstalled: only the stored metadata and content are
        // refreshed, and no change is posted.
        if (credentialStorage.isCredentialInstalled(alias)) {
            saveCertificateData(data, pass, metadata);
            return true;
        }
        // The type is detected from the bytes and the password; the certificateType argument is
        // not consulted.
        final CertificateType detected = CertificateUtils.detectCertificateType(data, pass);
        if (!ensureStorageUsable(data, detected, certPath, metadata)) {
            // Queued with no private or shared data; a queued certificate counts as success.
            queueForPendingInstall(data, detected, pass, metadata.getIssuer(), metadata.getSerialNumber(), alias, null, null, protocol);
            return true;
        }
        return doCertificateInstallation(data, detected, pass, metadata, alias);
    }

    protected Optional<CertificateMetadata> parseCertificateMetadata(final byte[] rawCert, final String pass) {
        return CertificateUtils.parseMetadata(rawCert, pass);
    }

    /** An unreadable certificate is reported to the management server. */
    protected boolean isMetadataPresent(final String certPath, final Optional<CertificateMetadata> metadata) {
        if (!metadata.isPresent()) {
            logger.error("[BaseCertificateManager][isMetadataPresent] - cannot read the certificate %s", certPath);
            // The error text includes the certificate path and goes out as a DEVICE_ERROR at ERROR
            // level.
            messageBus.sendMessage(DsMessage.make(context.getString(net.quaritor.mobicontrol.core.R.string.certificate_install_fail, certPath),
                    EventType.DEVICE_ERROR, MessageLevel.ERROR));
        }
        return metadata.isPresent();
    }

    /** True when the storage is usable; else the user is asked to unlock it. */
    protected boolean ensureStorageUsable(final byte[] data, final CertificateType certificateType, final String certPath,
                                          final CertificateMetadata metadata) {
        // Only the USABLE state counts; any other state sends the certificate to the queue.
        if (keyStatus.getCredentialStorageState() == CredentialStorageState.USABLE) {
            return true;
        }
        logger.info("[BaseCertificateManager][ensureStorageUsable] - storage not usable, %s waits", certPath);
        // The unlock request goes out and false is returned either way, so the caller queues the
        // certificate.
        keyStatus.unlockCredentialStorage(false);
        return false;
    }

    protected boolean doCertificateInstallation(final byte[] certificateData, final CertificateType type, final String password,
                                                final CertificateMetadata metadata, final String alias) {
        // A refused install leaves both stores and the bus untouched.
        if (!credentialStorage.installCredential(alias, certificateData, type, password)) {
            logger.error("[BaseCertificateManager][doCertificateInstallation] - %s refused", alias);
            return false;
        }
        saveCertificateData(certificateData, password, metadata);
        notifyCertificateChanged();
        return true;
    }

    protected void saveCertificateData(final byte[] data, final String pass, final CertificateMetadata metadata) {
        // Both stores are written: the metadata store for lookup and listing, and the data store
        // for the content and password that reimport and the CA check read back.
        metadataStore.saveCertificate(metadata);
        dataStore.updateCertificate(metadata, data, pass);
    }

    protected void queueForPendingInstall(final byte[] data, final CertificateType certificateType, final String pass,
                                          final String issuer, final String serialNumber, final String alias,
                                          @Nullable final byte[] privateData, @Nullable final byte[] sharedData, final String protocol) {
        storePendingCertificate(data, certificateType, pass, issuer, serialNumber, alias, privateData, sharedData, protocol);
        // Only the first queued certificate adds the pending action, so three queued certificates
        // still show one entry.
        if (pendingActions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty()) {
            pendingActions.addPendingAction(new PendingAction(PendingActionType.INSTALL_CERTIFICATE,
                    context.getString(net.quaritor.mobicontrol.core.R.string.pending_certificate_installation_label),
                    context.getString(net.quaritor.mobicontrol.core.R.string.pending_certificate_installation_detail)));
        }
    }

    /**
     * The pending record keeps the alias as its label.
     */
    protected void storePendingCertificate(final byte[] data, final CertificateType certificateType, final String pass,
                                           final String issuer, final String serialNumber, final String alias,
                                           @Nullable final byte[] caCertificate, @Nullable final byte[] certificateRequest,
                                           final String protocol) {
        // The alias goes in as the label, and processPendingCertificates installs under getLabel,
        // so the alias survives the queue.
        pendingStore.addPendingCertificate(issuer, serialNumber, data, certificateType, pass, alias, caCertificate,
                certificateRequest, protocol);
    }

    @Override
    public void installPendingCertificates() {
        processPendingCertificates();
    }

    /** Installs what waits, once the storage is usable; installed records leave the queue. */
    public void processPendingCertificates() {
        // While the storage is locked nothing runs and the queue stays as it is.
        if (!keyStatus.isCredentialStorageUnlocked()) {
            return;
        }
        for (final PendingCertificateStore.PendingCertificate pending : pendingStore.getPendingCertificates()) {
            final Optional<CertificateMetadata> metadata = parseCertificateMetadata(pending.getCertificateBytes(), pending.getPassword());
            // A record that can't be parsed, or that the storage refuses, stays queued and is
            // retried on the next call.
            if (metadata.isPresent() && doCertificateInstallation(pending.getCertificateBytes(), pending.getCertificateType(),
                    pending.getPassword(), metadata.get(), pending.getLabel())) {
                pendingStore.removePendingCertificate(pending.getIssuerDn(), pending.getSerialNumber());
            }
        }
        // The pending action goes only when the queue is empty: with two queued and one refused,
        // it stays.
        if (pendingStore.getPendingCertificates().isEmpty()) {
            clearPendingInstallation();
        }
    }

    protected void clearPendingInstallation() {
        pendingActions.removePendingActions(PendingActionType.INSTALL_CERTIFICATE);
    }

    /** The storage is usable again. */
    protected void scheduleCredentialUnlock() {
    }

    protected void syncCertificates() {
        notifyCertificateChanged();
    }

    protected void notifyCertificateChanged() {
        messageBus.post(Message.create(CERTIFICATE_CHANGED));
    }

    /** Removes the certificate recorded under the issuer and serial number. */
    public boolean deleteCertificate(final String issuer, final String serialNumber) {
        // No record for the issuer and serial returns false without touching the storage.
        final CertificateMetadata metadata = metadataStore.findByIssuerAndSerial(issuer, serialNumber);
        if (metadata == null) {
            return false;
        }
        // removeCertificate already posts CERTIFICATE_CHANGED, and syncCertificates posts it once
        // more unless a subclass overrides it.
        final boolean removed = removeCertificate(metadata.getAlias(), metadata);
        if (removed) {
            syncCertificates();
        }
        return removed;
    }

    protected boolean removeCertificate(final String alias, final CertificateMetadata metadata) {
        // A refusal by the storage keeps the metadata record. On success only the metadata record
        // is deleted, and the data store keeps its content.
        if (!credentialStorage.removeCredential(alias, isCaCertificate(metadata))) {
            return false;
        }
        metadataStore.deleteCertificate(metadata);
        notifyCertificateChanged();
        return true;
    }

    @Override
    public boolean removeCertificate(final String issuer, final String serialNumber) {
        // Both overloads go through deleteCertificate, which looks the record up by issuer and
        // serial; the usage of the other overload is not used.
        return deleteCertificate(issuer, serialNumber);
    }

    @Override
    public boolean removeCertificate(final String issuerCn, final String serialNumber, final CertificateUsage usage) {
        return deleteCertificate(issuerCn, serialNumber);
    }

    /** Certificates are recorded without the id they were installed for: nothing to remove by it. */
    @Override
    public boolean removeCertificatesForUsage(final String id, final CertificateUsage usage) {
        return false;
    }

    public boolean reimportCertificate(final String issuerDn, final String serial, final CertificateUsage usage) {
        final CertificateMetadata metadata = metadataStore.findByIssuerAndSerial(issuerDn, serial);
        if (metadata == null) {
            return false;
        }
        // Content and password come from the data store. With no stored content the result is
        // false; otherwise the certificate goes through a normal install under its recorded alias,
        // so the records are saved and the change is posted again.
        final byte[] content = dataStore.getCertificateContent(metadata);
        final String password = dataStore.getCertificatePassword(metadata);
        return content != null && doCertificateInstallation(content, CertificateUtils.detectCertificateType(content, password),
                password, metadata, metadata.getAlias());
    }

    public boolean isCertificateInstalled(final String alias, final CertificateUsage usage) {
        // Asks the storage by alias; the usage is not used.
        return credentialStorage.isCredentialInstalled(alias);
    }

    @Override
    public boolean hasCertificates() {
        // Counted from the metadata store, not from the credential storage.
        return !getCertificates().isEmpty();
    }

    @Override
    public List<CertificateMetadata> getCertificates() {
        return metadataStore.getCertificates();
    }

    @Override
    public void cleanup() {
        // Only the pending queue is cleared, and then the subclass hook runs; the pending action,
        // installed credentials and the other stores stay.
        pendingStore.clear();
        onCleared();
    }

    protected void onCleared() {
    }

    protected void onStartup() {
    }

    protected void onRefresh() {
    }

    /** A CA certificate is one installed from a plain X.509 file whose basic constraints allow it. */
    private boolean isCaCertificate(final CertificateMetadata metadata) {
        // Missing content, or content that isn't a plain certificate such as a PKCS12 file, counts
        // as not CA; the answer sets the isCa flag passed to removeCredential.
        final byte[] content = dataStore.getCertificateContent(metadata);
        if (content == null || !CertificateUtils.isCertificate(content)) {
            return false;
        }
        final java.security.cert.Certificate certificate = CertificateUtils.parseCertificate(content, null);
        return CertificateUtils.isCaCertificate((java.security.cert.X509Certificate) certificate);
    }
}
