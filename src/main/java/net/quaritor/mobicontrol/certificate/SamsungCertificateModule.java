/*
 * Binds the certificate feature for the five listed Samsung MDM device models. It binds the sync
 * trigger, pending store, credential storage adapter, Samsung installer, validating snapshot
 * processor and Samsung certificate lister as singletons. It also registers the CERT snapshot
 * item, the certimport and certdelete script commands, and the worker for INSTALL_CERTIFICATE
 * pending actions. Because the sync trigger and pending store are singletons, the installer and
 * the snapshot item share one instance of each.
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
@DeviceModelFilter({DeviceModel.SAMSUNG_MDM2, DeviceModel.SAMSUNG_MDM21, DeviceModel.SAMSUNG_MDM3, DeviceModel.SAMSUNG_MDM4, DeviceModel.SAMSUNG_MDM401})
@VendorFilter(Vendor.SAMSUNG)
public class SamsungCertificateModule extends BindingModule {

    @Override
    protected void configure() {
        bind(CertificateSyncTrigger.class)
                .in(Singleton.class);

        bind(PendingCertificateStore.class)
                .in(Singleton.class);

        bind(CredentialStorage.class)
                .to(CertificateStorageAdapter.class)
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

        // As an eager singleton, CertificateRestorer is created when the injector starts, not on
        // first injection.
        bind(CertificateRestorer.class).asEagerSingleton();
        getScriptCommandBinder().addBinding("certimport").to(CertificateImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertificateDeleteCommand.class).in(Singleton.class);

        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(CertificateInstallWorker.class);
    }
}
