/*
 * Dependency-injection binding module for the knox-certificate feature, limited by its annotations
 * to Samsung devices of the five listed Knox models. It registers the Knox certificate revocation
 * and policy storages, their policy processors, the failure notification listener and the trusted
 * certificate manager as singletons. It then registers the apply-command names KnoxCertRevocation
 * and KnoxCertPolicy and the script command __knox_cert with their handler classes. The string
 * keys are the names under which these handlers are registered in the apply and script command
 * binders, so changing one changes the name the handler is registered under.
 */
package net.quaritor.mobicontrol.certificate;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.knox.certificate.KnoxCertFailureNotificationListener;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertListCommand;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificatePolicyApplyHandler;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificatePolicyProcessor;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificatePolicyStorage;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificateRevocationApplyHandler;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificateRevocationPolicyProcessor;
import net.quaritor.mobicontrol.knox.certificate.KnoxCertificateRevocationStorage;
import net.quaritor.mobicontrol.knox.certificate.KnoxTrustedCertificateManager;
import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;

/**
 * The feature name, the listed Knox device models and the Samsung vendor are the three annotations
 * attached to this module.
 */
@FeatureModule(value = "knox-certificate")
@DeviceModelFilter(value =
            {
                    DeviceModel.SAMSUNG_KNOX1,
                    DeviceModel.SAMSUNG_KNOX2,
                    DeviceModel.SAMSUNG_KNOX22,
                    DeviceModel.SAMSUNG_KNOX23,
                    DeviceModel.SAMSUNG_KNOX24
            }
)
@VendorFilter(value = Vendor.SAMSUNG)
public class KnoxCertificateModule extends BindingModule {
    @Override
    protected void configure() {
        // Singleton scope gives one shared instance of each storage and processor, so any state
        // they hold is shared by every class injected with them.
        bind(KnoxCertificateRevocationStorage.class).in(Singleton.class);
        bind(KnoxCertificateRevocationPolicyProcessor.class).in(Singleton.class);
        bind(KnoxCertificatePolicyStorage.class).in(Singleton.class);
        bind(KnoxCertificatePolicyProcessor.class).in(Singleton.class);
        bind(KnoxCertFailureNotificationListener.class).in(Singleton.class);
        bind(KnoxTrustedCertificateManager.class).in(Singleton.class);

        // knox certificate revocation list policy apply handler
        getApplyCommandBinder().addBinding("KnoxCertRevocation")
                .to(KnoxCertificateRevocationApplyHandler.class);
        // knox certificate policy apply handler
        getApplyCommandBinder().addBinding("KnoxCertPolicy")
                .to(KnoxCertificatePolicyApplyHandler.class);
        // knox cert list command
        getScriptCommandBinder().addBinding("__knox_cert").to(KnoxCertListCommand.class);
    }
}
