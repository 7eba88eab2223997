/*
 * Guice bindings for the certificate feature, applied only when the device model filter matches
 * and the API level is at least Ice Cream Sandwich. Installation goes through
 * DefaultCertificateManager over EnterpriseCertificateStorage. Script commands, a CERT snapshot
 * item and an INSTALL_CERTIFICATE pending-action worker are registered into shared multibinders.
 */
package net.quaritor.mobicontrol.certificate;

import android.os.Build;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.MarkedModule;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

@DeviceModelFilter(DeviceModel.SOTI_MDM10)
@MarkedModule
@FeatureModule("certificate")
@ApiLevelFilter(min = Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class EnterpriseCertificateModule extends BindingModule {
    @Override
    protected void configure() {
        bind(CredentialStorage.class).to(EnterpriseCertificateStorage.class).in(Singleton.class);
        bind(CertificateInstaller.class).to(DefaultCertificateManager.class).in(Singleton.class);
        bind(CertificateSnapshotProvider.class).to(ValidatingCertificateProcessor.class).in(Singleton.class);
        // Eager, so the restorer is constructed when the injector is created rather than on first
        // use.
        bind(CertificateRestorer.class).asEagerSingleton();
        getScriptCommandBinder().addBinding("certimport").to(CertificateImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding("certdelete").to(CertificateDeleteCommand.class).in(Singleton.class);
        // Unscoped, so each lookup of the CERT item gets a new SnapshotItemBase.
        getSnapshotItemBinder().addBinding("CERT").to(SnapshotItemBase.class);
        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(CertificateInstallWorker.class);
    }
}
