/*
 * Installs, queues and deletes certificates on Samsung devices on top of the shared certificate
 * manager base. addCertificate parses the data and, if the alias is already installed, only
 * requests a sync. Otherwise it sends non-silent PKCS12 data to an interactive flow that installs
 * the chain and queues the entry for a UI step, installs directly when credential storage is
 * usable, and stores the certificate as pending when it is not. processPendingCertificates later
 * replays pending entries: it runs addCertificate again for each entry that no longer needs the UI
 * and launches the installer for the last one that does. Sync requests go through the shared
 * CertificateSyncTrigger, and PKCS12 installs are also copied into the AnyConnect VPN store when a
 * Knox VPN policy is present.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.EnterpriseVpnPolicy;
import android.content.Context;
import android.os.Build;

import com.google.common.base.Optional;

import java.nio.ByteBuffer;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.comm.EventType;
import net.quaritor.mobicontrol.admin.DeviceAdministrationManager;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.device.AndroidVersion;
import net.quaritor.mobicontrol.device.security.CredentialStorageState;
import net.quaritor.mobicontrol.device.security.DeviceSecurityManager;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.ds.message.MessageLevel;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.vpn.KnoxVpnPolicyProvider;

import org.jetbrains.annotations.Nullable;

@Managed
@Singleton
public class SamsungCertificateInstaller extends BaseCertificateManager {

    private final DeviceAdministrationManager deviceAdminManager;
    private final CertificateMetadataStore certificateStore;
    private final CertificateDataStore certificateDataStore;
    private final ExecutorService executor;
    private final PendingCertificateStore pendingCertificateStore;
    private final MessageBus messageBus;
    private final PendingActionManager pendingActionManager;
    private final Context context;
    /**
     * May be empty. get() is reached only from doCertificateInstallation, whose condition checks
     * isPresent before it calls isClientCertificateInstalled.
     */
    private final Optional<EnterpriseVpnPolicy> vpnPolicy;
    /**
     * The same trigger that CertificateSnapshotItem uses; syncCertificates only asks it for a
     * sync.
     */
    private final CertificateSyncTrigger certificateSyncTrigger;

    @Inject
    public SamsungCertificateInstaller(CredentialStorage adapter,
                                       DeviceSecurityManager deviceSecurityManager,
                                       KnoxVpnPolicyProvider knoxVpnPolicyProvider,
                                       DeviceAdministrationManager deviceAdminManager,
                                       CertificateMetadataStore certStore,
                                       CertificateDataStore certDataStore,
                                       CertificateSyncTrigger certificateSyncTrigger,
                                       PendingCertificateStore pendingCertificateStore,
                                       PendingActionManager pendingActionManager,
                                       ExecutorService executor,
                                       MessageBus messageBus, Context context,
                                       Logger logger) {
        super(deviceSecurityManager, adapter, certStore, certDataStore, pendingCertificateStore, pendingActionManager, messageBus, context, logger);

        this.deviceAdminManager = deviceAdminManager;
        this.certificateStore = certStore;
        this.certificateDataStore = certDataStore;
        this.pendingCertificateStore = pendingCertificateStore;
        this.pendingActionManager = pendingActionManager;
        this.executor = executor;
        this.certificateSyncTrigger = certificateSyncTrigger;
        this.messageBus = messageBus;
        this.context = context;

        // The policy is looked up once at construction and kept in a final field, so this
        // singleton does not see a VPN policy that becomes available later.
        vpnPolicy = knoxVpnPolicyProvider.getVpnPolicy();
    }

    @EventTriggers({@EventFilter("net.quaritor.mobicontrol.lifecycle.post_startup"),
            @EventFilter("net.quaritor.mobicontrol.admin.onEnabled")})
    public void onPostStartup(Message message) {
        // Sync after start-up and when the agent becomes device admin, as long as it is device
        // admin.
        if (deviceAdminManager.isAdminActive()) {
            syncCertificates();
        }
    }

    /**
     * Installs every installable certificate of the chain as a plain CERT credential with an empty
     * password, all under the same rootCertName. Each element is cast to X509Certificate, so a
     * non-X.509 element throws ClassCastException. An encoding failure is logged and the loop
     * moves on to the next certificate.
     */
    public void installCertificateChain(Certificate[] chain, String rootCertName) {
        for (Certificate chainCertificate : chain) {
            X509Certificate certificate = (X509Certificate) chainCertificate;
            if (CertificateUtils.isInstallable(certificate)) {
                try {
                    credentialStorage.installCredential(rootCertName, certificate.getEncoded(), CertificateType.CERT, "");
                } catch (CertificateEncodingException e) {
                    getLogger().error("[%s][installCertificateChain] error :",e);
                }
            }
        }
    }

    /**
     * Returns false only when the data cannot be parsed into metadata or the interactive path
     * refuses the install (below Ice Cream Sandwich). The direct-install path returns the install
     * result. Every other path, including storing the certificate as pending, returns true.
     */
    @Override
    public boolean addCertificate(String certificateFileLocation,
                                  byte[] certificateData,
                                  CertificateType certType,
                                  String password,
                                  String protocol) {
        Logger logger = getLogger();
        Optional<CertificateMetadata> certOptional = CertificateUtils.parseMetadata(certificateData, password);
        if (!certOptional.isPresent()) {
            logger.error("[SamsungCertificateManager][addCertificate][cert] Cannot convert data into cert object fileName[%s]", certificateFileLocation);
            messageBus.sendMessage(DsMessage.make(
                    context.getString(R.string.certificate_install_fail,
                            context.getString(R.string.unknown) + " {" + certificateFileLocation + "}"),
                    EventType.DEVICE_ERROR, MessageLevel.ERROR));
            return false;
        }
        CertificateMetadata certificateMetadata = certOptional.get();

        // The alias comes from the parsed metadata, so a certificate already in credential storage
        // under that alias is not installed again; only a sync is requested.
        String alias = certificateMetadata.getAlias();
        if (credentialStorage.isCredentialInstalled(alias)) {
            logger.info("[SamsungCertificateManager][addCertificate][cert] Certificate already installed, performing CERT sync ..");
            syncCertificates();
            return true;
        }

        //check if given certificate type is correct. If not, correct it and continue
        CertificateType detectedCertType = CertificateUtils.detectCertificateType(certificateData, password);
        // From here on the detected type is used for every step; the caller's certType is only
        // compared and logged.
        if(detectedCertType != certType) {
            logger.info("[SamsungCertificateManager][addCertificate][cert] Corrected Certificate type to %s", detectedCertType);
        }

        // delay matters only on the direct-install path further down; the interactive PKCS12
        // branch runs whatever the storage state is.
        boolean delay = false;
        CredentialStorageState securityProfileState = getDeviceSecurityManager().getCredentialStorageState();
        if (securityProfileState != CredentialStorageState.USABLE) {
            // Need to schedule installation for a later time.
            delay = true;
            logger.info("[SamsungCertificateManager][addCertificate][cert] Certificate storage is unusable. State[%s]", securityProfileState);
        }

        // Any protocol other than SILENT_MODE (compared case-insensitively, with null counting as
        // non-silent) sends PKCS12 data to the interactive install. For example, UI_MODE with a
        // PKCS12 bundle never reaches the direct install. Non-PKCS12 data falls through to the
        // code below.
        if(!PendingCertificateStore.SILENT_MODE.equalsIgnoreCase(protocol)) {
            if(detectedCertType == CertificateType.PKCS12) {
                try {
                    Pkcs12Parser pkcs12Parser = new Pkcs12Parser(logger, ByteBuffer.wrap(certificateData), password);
                    if (pkcs12Parser.isValid()) {
                        return startInteractiveCertInstall(certificateData,
                                password,
                                certificateMetadata,
                                alias,
                                detectedCertType,
                                pkcs12Parser);
                    }
                } catch (CertificateException e) {
                    logger.error("Exception", e);
                }
                // Reached when the parser reports the data invalid or throws; the certificate is
                // neither installed nor queued, and the method still returns true.
                return true;
            }
        }

        if (!delay) {
            return doCertificateInstallation(certificateData, detectedCertType, password, certificateMetadata, alias);
        }

        // Storage is not usable, so the certificate is stored as pending with its normalized
        // issuer and serial and no CA certificate or PKCS10 request, for
        // processPendingCertificates to replay later.
        storePendingCertificate(certificateData,
                detectedCertType,
                password,
                CertificateUtils.normalizeName(certificateMetadata.getIssuer()),
                certificateMetadata.getSerialNumber(),
                alias,
                null,
                null,
                protocol);

        return true;
    }

    /**
     * Tries the base deletion first. Only if that fails and metadata exists for the issuer and
     * serial does it fall back to dirtyCertificateDeletion, and the metadata record is removed
     * only when that fallback reports success. Returns false when the base deletion fails and
     * either no metadata is found or the fallback fails.
     */
    @Override
    public boolean deleteCertificate(String issuer, String serial) {
        boolean deleted = true;
        if (!super.deleteCertificate(issuer, serial)) {
            deleted = false;
            CertificateMetadata certMetadata = certificateStore.findByIssuerAndSerial(issuer, serial);

            if(certMetadata != null &&  dirtyCertificateDeletion(certMetadata, issuer, serial)) {
                deleted = true;
                certificateStore.deleteCertificate(certMetadata);
            }
        }
        return deleted;
    }

    /**
     * A certificate matches only when the serial (in CertificateUtils format), the normalized
     * subject and issuer names, and both validity bounds are all equal. The && chain stops at the
     * first mismatch.
     */
    public static boolean matches(X509Certificate certificate, CertificateMetadata metaData) {
        return metaData.getSerialNumber().equals(CertificateUtils.formatSerialNumber(certificate.getSerialNumber())) &&
                matchesNames(certificate, metaData) &&
                matchesValidity(certificate, metaData);
    }

    private static boolean matchesNames(X509Certificate certificate, CertificateMetadata metadata) {
        // Names are normalized on both sides, so the stored metadata strings and the DN strings
        // taken from the certificate are compared in the same form.
        return CertificateUtils.normalizeName(metadata.getSubject()).equals(CertificateUtils.normalizeName(certificate.getSubjectDN().getName())) &&
                CertificateUtils.normalizeName(metadata.getIssuer()).equals(CertificateUtils.normalizeName(certificate.getIssuerDN().getName()));
    }

    private static boolean matchesValidity(X509Certificate certificate, CertificateMetadata metadata) {
        return metadata.getNotAfter().equals(certificate.getNotAfter()) &&
                metadata.getNotBefore().equals(certificate.getNotBefore());
    }

    @Override
    protected void syncCertificates() {
        certificateSyncTrigger.requestSync();
    }

    /**
     * For PKCS12 data with a VPN policy present, this first copies the bundle into the anyconnect
     * client store, unless a matching client certificate is already there. A failure there is only
     * logged at debug level. The base installation runs in every case, and its result is the
     * return value.
     */
    @Override
    protected boolean doCertificateInstallation(byte[] certificateData, CertificateType type, String password, CertificateMetadata cm, String alias) {
        if (type == CertificateType.PKCS12 && vpnPolicy.isPresent() && !isClientCertificateInstalled(cm)) {
            // add the PKCS12 certificate to AnyConnect client store
            if (vpnPolicy.get().installClientCertificate("anyconnect", certificateData, password)) {
                getLogger().debug("[SamsungCertificateManager][doCertificateInstallation] Installed CERT with alias {%s} into the AnyConnect VPN keystore", alias);
            } else {
                getLogger().debug("[SamsungCertificateManager][doCertificateInstallation] Failed to install %s with alias {%s} into the AnyConnect VPN keystore", type, alias);
            }
        }

        return super.doCertificateInstallation(certificateData, type, password, cm, alias);
    }

    /**
     * Stores the pending certificate and makes sure there is one INSTALL_CERTIFICATE pending
     * action. If one already exists no second one is added, so all queued certificates share a
     * single action, which clearPendingInstallation removes.
     */
    protected void queueCertificateInstallation(byte[] certificateData,
                                                CertificateType certType,
                                                String password,
                                                String issuer,
                                                String serialNumber,
                                                String alias,
                                                @Nullable byte[] caCertificate,
                                                @Nullable byte[] pkcs10CertRequest,
                                                String protocol) {
        storePendingCertificate(certificateData, certType, password, issuer, serialNumber, alias, caCertificate, pkcs10CertRequest, protocol);
        if (pendingActionManager.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty()) {
            pendingActionManager.addPendingAction(
                    new PendingAction(PendingActionType.INSTALL_CERTIFICATE,
                            context.getString(R.string.pending_certificate_installation_label),
                            context.getString(R.string.pending_certificate_installation_detail)));
        }
    }

    @Override
    protected void clearPendingInstallation() {
        pendingActionManager.removePendingActions(PendingActionType.INSTALL_CERTIFICATE);
    }

    /**
     * The work runs on the executor rather than the caller's thread: it clears the
     * CREDENTIAL_STORAGE_UNLOCK pending actions and then replays pending certificates.
     */
    @Override
    protected void scheduleCredentialUnlock() {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                pendingActionManager.removePendingActions(PendingActionType.CREDENTIAL_STORAGE_UNLOCK);
                processPendingCertificates();
            }
        });
    }

    /**
     * Walks the pending list once. Entries that are not visible to the user, or whose label is
     * already installed, are removed from the store and passed through addCertificate again. The
     * rest need the installer UI, and only the last of them gets it in this pass. Example: with
     * pending entries A hidden, B visible and C visible, none installed, A is removed and added
     * again, the UI opens for C, and B waits for a later pass.
     */
    @Override
    public void processPendingCertificates() {
        List<PendingCertificateStore.PendingCertificate> pendingCertList = pendingCertificateStore.getPendingCertificates();

        PendingCertificateStore.PendingCertificate lastPendingCertificate = null;
        for (PendingCertificateStore.PendingCertificate pendingCertificate : pendingCertList) {
            if (!pendingCertificate.isVisibleToUser() || getCredentialStorage().isCredentialInstalled(pendingCertificate.getLabel())) {
                //delete it from pending cert list.
                pendingCertificateStore.removePendingCertificate(pendingCertificate.getIssuerDn(), pendingCertificate.getSerialNumber());

                // The label goes into the file-location parameter, which addCertificate uses only
                // in its parse-failure log and message.
                addCertificate(pendingCertificate.getLabel(), pendingCertificate.getCertificateBytes(), pendingCertificate.getCertificateType(),
                        pendingCertificate.getPassword(), pendingCertificate.getUsageMode());
            } else {
                //keep track of the latest pending cert that still needs the installation UI
                lastPendingCertificate = pendingCertificate;
            }
        }
        //Show the installation UI for the last one ..
        if (lastPendingCertificate != null) {
            showInstallationUI(lastPendingCertificate);
        }
        // The store is read again instead of the local list, because addCertificate may have
        // stored entries as pending again during the loop.
        if (pendingCertificateStore.getPendingCertificates().isEmpty()) {
            clearPendingInstallation();
        }
    }

    /**
     * Checks the storage state again first; if storage is unusable it only logs, and the entry
     * stays pending. Otherwise it launches the installer with the label and password, unless that
     * label is already installed, in which case it requests a sync instead. The method always
     * returns true, and its caller ignores the value.
     */
    private boolean showInstallationUI(PendingCertificateStore.PendingCertificate pendingCertificate) {
        Logger logger = getLogger();

        CredentialStorageState securityProfileState = getDeviceSecurityManager().getCredentialStorageState();
        if (securityProfileState != CredentialStorageState.USABLE) {
            // Need to schedule installation for a later time.
            logger.info("[SamsungCertificateManager][showInstallationUI][cert] Certificate storage is unusable. State[%s]", securityProfileState);
        } else {
            String certName = pendingCertificate.getLabel();
            boolean isCertInstalled = getCredentialStorage().isCredentialInstalled(certName);
            if (isCertInstalled) {
                logger.info("[SamsungCertificateManager][showInstallationUI][cert] Certificate already installed, performing CERT sync ..");
                syncCertificates();
            } else {
                Pkcs12Parser.launchInstaller(context, logger, pendingCertificate.getLabel(), pendingCertificate.getPassword());
            }
        }
        return true;
    }

    /**
     * Scans the anyconnect client store for a certificate that matches cm by serial, names and
     * validity; a null list counts as not installed. vpnPolicy.get() is not guarded here, so this
     * may only run when the policy is present.
     */
    private boolean isClientCertificateInstalled(CertificateMetadata cm) {
        List<CertificateInfo> certificateInfoList = vpnPolicy.get().getClientCertificates("anyconnect");

        X509Certificate existingCertificate = null;
        if (certificateInfoList != null) {
            for (CertificateInfo info : certificateInfoList) {
                X509Certificate certificate = (X509Certificate) info.getCertificate();

                if (matches(certificate, cm)) {
                    existingCertificate = certificate;
                    break;
                }
            }
        }

        return existingCertificate != null;
    }

    /**
     * Below Ice Cream Sandwich the install is refused with a FEATURE_NOT_SUPPORTED message and
     * false is returned. Otherwise the entry is queued in UI_MODE together with the CA certificate
     * and PKCS10 request taken from the parser, and true is returned; the client certificate
     * itself is left for the UI step.
     */
    private boolean startInteractiveCertInstall(byte[] certificateData,
                                                String password,
                                                CertificateMetadata certificateMetadata,
                                                String alias,
                                                CertificateType detectedCertType,
                                                Pkcs12Parser pkcs12Parser) {

        if (Build.VERSION.SDK_INT < AndroidVersion.ICE_CREAM_SANDWICH.getVersion()) {
            getLogger().error("[SamsungCertificateManager][doStartInteractiveCertInstall] feature is not supported for [%s]", certificateMetadata.getSerialNumber());
            messageBus.sendMessage(DsMessage.make("",
                    EventType.FEATURE_NOT_SUPPORTED, MessageLevel.ERROR));
            return false;
        }

        // The same normalized issuer is stored with the queued entry and, reduced to its common
        // name, used as the credential name for the chain.
        String issuer = CertificateUtils.normalizeName(certificateMetadata.getIssuer());
        String serial = certificateMetadata.getSerialNumber();

        // The chain is installed before the entry is queued, so CA entries exist before the user
        // finishes the UI step. They go under the issuer's name, as CA certificates are named, so
        // the client's alias stays free until the user has installed it.
        installCertificateChain(pkcs12Parser.getCertificateChain(), CertificateUtils.getCommonName(issuer));

        queueCertificateInstallation(certificateData,
                detectedCertType,
                password,
                issuer,
                serial,
                alias,
                pkcs12Parser.getCaCertificate(),
                pkcs12Parser.getCertificateRequest(),
                PendingCertificateStore.UI_MODE);
        return true;
    }
    /**
     * Fallback used when the base deletion fails. It reads the stored data and password and
     * installs the certificate again under the alias that Pkcs12Parser.toAlias derives from the
     * current one, without checking the result. It then runs the base deletion again and returns
     * that result. A missing data or password returns true without touching anything, so
     * deleteCertificate then drops the metadata record.
     */
    private boolean dirtyCertificateDeletion(CertificateMetadata certMetadata, String issuer, String serial) {

        boolean isDeleted = true;
        getLogger().info("[SamsungCertificateManager][dirtyCertificateDeletion] : delete certificate in dirty way ...");

        byte[] certData = certificateDataStore.getCertificateContent(certMetadata);
        if (certData == null) {
            getLogger().info("[SamsungCertificateManager][dirtyCertificateDeletion] : data is null. nothing to delete");
            return isDeleted;
        }
        String password = certificateDataStore.getCertificatePassword(certMetadata);
        if (password == null) {
            getLogger().info("[SamsungCertificateManager][dirtyCertificateDeletion] : password is null. nothing to delete");
            return isDeleted;
        }
        CertificateType certType = CertificateUtils.detectCertificateType(certData, password);
        String newAlias = Pkcs12Parser.toAlias(certMetadata.getAlias());
        // This changes the object passed in by deleteCertificate, which is the same instance it
        // later removes from certificateStore.
        certMetadata.setAlias(newAlias);
        super.doCertificateInstallation(certData, certType, password, certMetadata, newAlias);

        isDeleted = super.deleteCertificate(issuer, serial);

        return isDeleted;
    }

}
