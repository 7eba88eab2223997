/*
 * Guice bindings for the certificate feature on Sony vendor devices of three listed models.
 * SonyCertificateManager serves as both CertificateInstaller and ScreenCallback, over
 * SonyCredentialStorageManager. Installed certificates are listed from
 * PersistentCertificateMetadataStorage. The same script commands, CERT snapshot item, eager
 * restorer and INSTALL_CERTIFICATE worker as in EnterpriseCertificateModule are registered.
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

@VendorFilter(Vendor.SONY)
@DeviceModelFilter({DeviceModel.SONY_MDM7, DeviceModel.SONY_MDM71, DeviceModel.SONY_MDM8})
@FeatureModule("certificate")
public class SonyCertificateModule extends BindingModule {

    @Override
    protected void configure() {
        // javax.inject.Singleton is honoured by Guice the same way as the Guice annotation used in
        // EnterpriseCertificateModule.
        bind(CertificateInstaller.class).to(SonyCertificateManager.class).in(Singleton.class);
        bind(CertificateSnapshotProvider.class).to(ValidatingCertificateProcessor.class).in(Singleton.class);
        bind(CredentialStorage.class).to(SonyCredentialStorageManager.class).in(Singleton.class);
        bind(CertificateLister.class).to(PersistentCertificateMetadataStorage.class).in(Singleton.class);
        bind(ScreenCallback.class).to(SonyCertificateManager.class).in(Singleton.class);
        getSnapshotItemBinder().addBinding("CERT").to(SnapshotItemBase.class);
        // Eager, so the restorer is built when the injector is created.
        bind(CertificateRestorer.class).asEagerSingleton();
        getScriptCommandBinder().addBinding("certimport").to(CertificateImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertificateDeleteCommand.class).in(Singleton.class);
        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(CertificateInstallWorker.class);
    }
}
