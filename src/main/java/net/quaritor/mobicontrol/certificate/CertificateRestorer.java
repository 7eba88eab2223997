/*
 * Reinstalls the certificates listed by CertificateSnapshotProvider into the device credential
 * storage when one of four message-bus events arrives while a restore is pending.
 * restoreCertificatesOnUnlock reads the shared CertificateUnlockState flag and unlocks the storage
 * with the stored password when the password requirement calls for it. Once the storage reports
 * unlocked, it submits the restore to the executor. The background task clears the flag, then
 * takes each certificate's bytes and password from PersistentCertificateMetadataStorage and
 * installs it through CredentialStorage.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Inject;

import java.util.List;
import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.messagebus.EventFilter;
import net.quaritor.mobicontrol.messagebus.EventTriggers;
import net.quaritor.mobicontrol.messagebus.MessageException;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.device.security.DeviceCredentialManager;
import net.quaritor.mobicontrol.device.security.PasswordRequirement;

/**
 * 在通知UnLock时安装所有本地存储的证书.
 */
@Managed
public class CertificateRestorer {

	private final DeviceCredentialManager deviceSecurity;
	private final CredentialStorage credentialStorage;
	private final Logger logger;
	private final PersistentCertificateMetadataStorage metadataStorage;
	private final CertificateSnapshotProvider certificateSource;
	private final CertificateUnlockState unlockState;
	private final ExecutorService executor;

	@Inject
	public CertificateRestorer(DeviceCredentialManager deviceSecurity, CredentialStorage credentialStorage,
			Logger logger, PersistentCertificateMetadataStorage metadataStorage,
			CertificateSnapshotProvider certificateSource, CertificateUnlockState unlockState,
			ExecutorService executor) {
		this.deviceSecurity = deviceSecurity;
		this.credentialStorage = credentialStorage;
		this.logger = logger;
		this.metadataStorage = metadataStorage;
		this.certificateSource = certificateSource;
		this.unlockState = unlockState;
		this.executor = executor;
	}

	@EventTriggers(value = {
			@EventFilter(value = "net.quaritor.mobicontrol.DEVICE_ADMINISTRATOR_PASSWORD_SET"),
			@EventFilter(value = "net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT"),
			@EventFilter(value = "net.quaritor.mobicontrol.cert.CREDENTIAL_PASSWORD_SET"),
			@EventFilter(value = "net.quaritor.mobicontrol.admin.onEnabled") })
	public void restoreCertificatesOnUnlock() throws MessageException {

		// With no restore pending, every trigger event returns at once, so repeated unlock events
		// do not reinstall anything.
		if (unlockState.isRestoreRequired()) {
			PasswordRequirement passwordRequirement = this.deviceSecurity.getPasswordRequirement();
			// Only these two requirements lead to an unlock attempt here; under any other
			// requirement the storage must already be unlocked for the restore to run.
			if (passwordRequirement == PasswordRequirement.REQUIRE_STORAGE_PASSWORD
					|| passwordRequirement == PasswordRequirement.REQUIRE_DEVICE_PASSWORD) {
				// unlock the credential storage with the stored password
				String storagePassword = this.deviceSecurity.getStoragePassword();
				// The retry's result is ignored; the unlocked check below decides whether to go
				// on.
				if (!this.deviceSecurity.unlockStorage(storagePassword)) {
					this.logger
							.warn("[%s][receive] : Failed to unlock the credentials storage. Reset and init the storage.",
									getClass());
					// ...and clear out what might be left over.
					this.deviceSecurity.resetStorage();
					// ...and try again.
					this.deviceSecurity.unlockStorage(storagePassword);
				}
			}

			// The state is read from the manager rather than from unlockStorage's result. If the
			// storage stays locked, the flag stays set and a later event tries again.
			if (deviceSecurity.isCredentialStorageUnlocked()) {
				executor.submit(new Runnable() {

					@Override
					public void run() {
						// getClass() here gives the anonymous Runnable's class, not
						// CertificateRestorer, so the log tag differs from the outer method's.
						logger.debug("[%s][receive] : Credentials Storage is unlocked, restoring certificates ",
								getClass());
						// The flag is cleared before installing, so installs that fail are not
						// retried by later events.
						unlockState.clearRestoreRequired();
						restoreCertificates();
					}
				});
			}
		}
	}

	/**
	 * Runs on the executor thread. A null list installs nothing. Each install's result is only
	 * logged, so one failed certificate does not stop the rest.
	 */
	private void restoreCertificates() {
		List<CertificateMetadata> list = certificateSource.getCertificates();
		if (list != null) {
			for (CertificateMetadata metadata : list) {
				logger.debug("[%s][restoreCertificate] : {%s} certs to be installed ... ", getClass(), metadata.getAlias());
				byte[] rawData = metadataStorage.getCertificateContent(metadata);

				Assert.notNull(rawData, "rawData should not be null");
				// A certificate with no stored content is skipped.
				if (rawData != null) {
					// Bytes that CertificateUtils recognizes as a certificate are installed as
					// CERT; anything else goes in as PKCS12, with the password stored for that
					// row.
					CertificateType type = CertificateUtils.isCertificate(rawData) ? CertificateType.CERT : CertificateType.PKCS12;
					boolean isRestored = credentialStorage.installCredential(metadata.getAlias(), rawData, type,
							metadataStorage.getCertificatePassword(metadata));
					logger.debug("[%s][restoreCertificate] : restoring certificate with alias %s: success: %s ",
							getClass(), metadata.getAlias(), isRestored);
				}
			}
		}
	}
}
