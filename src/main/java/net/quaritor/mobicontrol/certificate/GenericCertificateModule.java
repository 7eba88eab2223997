/*
 * Binds the certificate feature for devices with no vendor storage: the generic credential storage
 * manager as storage and the key-store processor as installer, each as one shared instance per
 * injector.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * The certificate feature on devices without a vendor storage: certificates go to the system's
 * install screen through the key-store processor.
 */
@FeatureModule("certificate")
public class GenericCertificateModule extends BaseCertificateModule {
    @Override
    protected void configureStorage() {
        bind(CredentialStorage.class).to(GenericCredentialStorageManager.class).in(Singleton.class);
    }

    @Override
    protected void configureInstaller() {
        bind(CertificateInstaller.class).to(KeyStoreCertificateProcessor.class).in(Singleton.class);
    }
}
