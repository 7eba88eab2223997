/*
 * Binds the certificate feature for the three listed Samsung device models. Each binding matches
 * SamsungCertificateModule except one: CredentialStorage is served by
 * SamsungCertificateStorageProvider instead of CertificateStorageAdapter. The same
 * SamsungCertificateInstaller, CERT snapshot item, script commands and INSTALL_CERTIFICATE worker
 * therefore run on top of a different credential storage. The sync trigger and pending store are
 * again singletons shared by the installer and the snapshot item.
 */
package net.quaritor.mobicontrol.certificate;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;

@FeatureModule("certificate")
@DeviceModelFilter({ DeviceModel.SAMSUNG_MDM5, DeviceModel.SAMSUNG_MDM55, DeviceModel.SAMSUNG_MDM57 })
@VendorFilter(Vendor.SAMSUNG)
public class SamsungLegacyCertificateModule extends BindingModule {

    @Override
    protected void configure() {
        bind(CertificateSyncTrigger.class)
                .in(Singleton.class);

        bind(PendingCertificateStore.class)
                .in(Singleton.class);

        // SamsungCertificateInstaller receives this implementation through its CredentialStorage
        // constructor parameter.
        bind(CredentialStorage.class)
                .to(SamsungCertificateStorageProvider.class)
                .in(Singleton.class);

        bind(CertificateInstaller.class)
                .to(SamsungCertificateInstaller.class)
                .in(Singleton.class);

        bind(CertificateSnapshotProvider.class)
                .to(ValidatingCertificateProcessor.class)
                .in(Singleton.class);

        getSnapshotItemBinder()
                .addBinding("CERT")
                .to(CertificateSnapshotItem.class);

        bind(CertificateLister.class)
                .to(SamsungDeviceCertMetadata.class)
                .in(Singleton.class);

        bind(CertificateRestorer.class).asEagerSingleton();
        getScriptCommandBinder().addBinding("certimport").to(CertificateImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertificateDeleteCommand.class).in(Singleton.class);

        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(CertificateInstallWorker.class);
    }
}
