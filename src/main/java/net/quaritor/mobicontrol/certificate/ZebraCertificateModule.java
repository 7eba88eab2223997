/*
 * Binds the certificate feature only on Motorola and Zebra devices. It uses generic credential
 * storage, the Zebra metadata lister, CertificateSnapshotItem in place of the base snapshot item,
 * and the Zebra manager as installer.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

/**
 * The certificate feature on Zebra/Motorola devices: the Zebra manager installs, the Zebra
 * CertInstaller service lists (the "CERT" snapshot item syncs the records with it), and at boot the
 * storage is unlocked for the certificates the agent installed.
 */
@FeatureModule("certificate")
@VendorFilter({Vendor.MOTOROLA, Vendor.ZEBRA})
public class ZebraCertificateModule extends BaseCertificateModule {
    @Override
    protected void configureStorage() {
        bind(CredentialStorage.class).to(GenericCredentialStorageManager.class).in(Singleton.class);
        bind(CertificateLister.class).to(ZebraCertificateMetadataLister.class).in(Singleton.class);
        bind(SnapshotItemBase.class).to(CertificateSnapshotItem.class);
        // Eager, so the boot listener exists as soon as the injector is built, without anything
        // asking for it.
        bind(MotoCertBootCompleteListener.class).asEagerSingleton();
    }

    @Override
    protected void configureInstaller() {
        // Scoped on its own class, so CertificateInstaller and direct injections of the manager
        // share one instance.
        bind(ZebraCertificateManager.class).in(Singleton.class);
        bind(CertificateInstaller.class).to(ZebraCertificateManager.class);
    }
}
