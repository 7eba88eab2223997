/*
 * Wires the certificate feature into dependency injection. Subclasses supply the credential
 * storage binding and may replace the default installer. This class adds the rest to the shared
 * binders: the processor, the restorer, the two script commands, the snapshot items and the
 * pending-installation worker.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * The certificate feature over a credential storage that subclasses choose: the installer, the
 * validating processor, the certimport/certdelete commands, the CERT and CERT1 snapshot items, the
 * pending installation worker and the restore after unlock.
 */
public abstract class BaseCertificateModule extends BindingModule {
    @Override
    protected void configure() {
        configureStorage();
        configureInstaller();
        bind(CertificateSnapshotProvider.class).to(ValidatingCertificateProcessor.class).in(Singleton.class);
        // Guice creates this at injector creation rather than on first request, so the restore
        // logic exists from startup even if nothing injects it.
        bind(CertificateRestorer.class).asEagerSingleton();
        getScriptCommandBinder().addBinding(CertificateImportCommand.NAME).to(CertificateImportCommand.class).in(Singleton.class);
        getScriptCommandBinder().addBinding(CertificateDeleteCommand.COMMAND_NAME).to(CertificateDeleteCommand.class).in(Singleton.class);
        getSnapshotItemBinder().addBinding(SnapshotItemBase.PREFIX).to(SnapshotItemBase.class);
        getSnapshotItemBinder().addBinding(CertificateListItem.CERT_PREFIX + 1).to(CertificateListItem.class);
        getPendingActionWorkerBinder().addBinding(PendingActionType.INSTALL_CERTIFICATE).to(CertificateInstallWorker.class);
    }

    protected abstract void configureStorage();

    /**
     * Binds the default installer; a subclass overrides this method to bind a different
     * CertificateInstaller.
     */
    protected void configureInstaller() {
        bind(CertificateInstaller.class).to(DefaultCertificateManager.class).in(Singleton.class);
    }
}
