/*
 * Holds two fixed lists of Guice module classes and wraps each in a ModulesRegistry together with
 * an object that decides which modules are enabled. The agent registry uses the toggle router
 * passed in. The splash-screen registry gets a short subset and an anonymous settings object that
 * enables every name it is asked about. No module is instantiated here; the registry receives only
 * classes.
 */
package net.quaritor.mobicontrol;

import com.google.inject.Module;

import java.util.Arrays;
import java.util.List;

import net.quaritor.mobicontrol.module.ModulesRegistry;
import net.quaritor.mobicontrol.ac.ChromeConfigurationModule;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.LpPollingTimerManualBlacklistModule;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.PollingTimerManualBlacklistModule;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.SamsungMdmV5ManualBlacklistModule;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.Sony50ManualBlacklistModule;
import net.quaritor.mobicontrol.appcontrol.blacklist.manual.TopRunningComponentModule;
import net.quaritor.mobicontrol.certificate.CertificateModule;
import net.quaritor.mobicontrol.datacollection.item.traffic.Generic60TrafficCollectionModule;
import net.quaritor.mobicontrol.datacollection.item.traffic.GenericTrafficCollectionModule;
import net.quaritor.mobicontrol.datacollection.item.traffic.TrafficCollectionModule;
import net.quaritor.mobicontrol.certificate.EnterpriseCertificateModule;
import net.quaritor.mobicontrol.certificate.GenericCertificateModule;
import net.quaritor.mobicontrol.certificate.KnoxCertificateModule;
import net.quaritor.mobicontrol.certificate.SamsungCertificateModule;
import net.quaritor.mobicontrol.certificate.SamsungLegacyCertificateModule;
import net.quaritor.mobicontrol.certificate.SonyCertificateModule;
import net.quaritor.mobicontrol.certificate.ZebraCertificateModule;
import net.quaritor.mobicontrol.email.AfwExchangeModule;
import net.quaritor.mobicontrol.email.GmailExchangeModule;
import net.quaritor.mobicontrol.lockdown.kiosk.AfwKioskModule;
import net.quaritor.mobicontrol.processor.ProcessorSettings;
import net.quaritor.mobicontrol.sdcard.MountScriptModule;
import net.quaritor.mobicontrol.settings.MotorolaSettingsModule;
import net.quaritor.mobicontrol.settings.SecureSettingsApi17Module;
import net.quaritor.mobicontrol.settings.SecureSettingsApi23Module;
import net.quaritor.mobicontrol.settings.SecureSettingsBaseModule;
import net.quaritor.mobicontrol.settings.SecureSettingsPlusMdm22Module;
import net.quaritor.mobicontrol.settings.SecureSettingsPlusMdm42Module;
import net.quaritor.mobicontrol.settings.SettingsModule;
import net.quaritor.mobicontrol.toggle.ToggleRouter;
import net.quaritor.mobicontrol.vpn.KnoxVpnModule;
import net.quaritor.mobicontrol.vpn.LgVpnModule;
import net.quaritor.mobicontrol.vpn.VpnFeature;
import net.quaritor.mobicontrol.vpn.VpnModule;

/**
 * The feature modules each injector chooses from.
 */
final class ModuleRegistryFactory {
    /**
     * These are the first four entries of the agent list, so the splash screen gets those
     * device-level bindings without any of the settings, certificate, VPN, kiosk, mail, blacklist,
     * traffic or communication modules.
     */
    private static final List<Class<? extends Module>> SPLASH_SCREEN_MODULES = Arrays.<Class<? extends Module>>asList(
            SamsungPolicyModule.class,
            SamsungLicenseModule.class,
            SamsungDeviceSettingsModule.class,
            SamsungFirewallModule.class);

    /**
     * Related families sit together (settings, certificates, VPN, kiosk and mail, blacklists,
     * traffic), with the communication module last. Several alternatives from one family appear
     * side by side, and nothing in this class picks between them, so any narrowing happens through
     * the object passed to the registry.
     */
    private static final List<Class<? extends Module>> AGENT_MODULES = Arrays.<Class<? extends Module>>asList(
            SamsungPolicyModule.class,
            SamsungLicenseModule.class,
            SamsungDeviceSettingsModule.class,
            SamsungFirewallModule.class,
            SettingsModule.class,
            SecureSettingsBaseModule.class,
            SecureSettingsApi17Module.class,
            SecureSettingsApi23Module.class,
            SecureSettingsPlusMdm22Module.class,
            SecureSettingsPlusMdm42Module.class,
            MountScriptModule.class,
            MotorolaSettingsModule.class,
            GenericCertificateModule.class,
            CertificateModule.class,
            EnterpriseCertificateModule.class,
            SamsungCertificateModule.class,
            SamsungLegacyCertificateModule.class,
            SonyCertificateModule.class,
            ZebraCertificateModule.class,
            KnoxCertificateModule.class,
            VpnFeature.class,
            VpnModule.class,
            LgVpnModule.class,
            KnoxVpnModule.class,
            ChromeConfigurationModule.class,

            AfwKioskModule.class,
            AfwExchangeModule.class,
            GmailExchangeModule.class,

            TopRunningComponentModule.class,
            PollingTimerManualBlacklistModule.class,
            LpPollingTimerManualBlacklistModule.class,
            Sony50ManualBlacklistModule.class,
            SamsungMdmV5ManualBlacklistModule.class,
            TrafficCollectionModule.class,
            GenericTrafficCollectionModule.class,
            Generic60TrafficCollectionModule.class,
            GenericCommunicationModule.class);

    /**
     * Never instantiated; callers use only the two static, package-private factory methods.
     */
    private ModuleRegistryFactory() {
    }

    static ModulesRegistry createRegistryForAgent(final ToggleRouter toggleRouter) {
        // Each call makes a new registry over the same shared class list, and enablement here
        // comes from whatever toggle router the caller passes in.
        return new ModulesRegistry(AGENT_MODULES, toggleRouter);
    }

    static ModulesRegistry createRegistryForSplashScreen() {
        // Returns true for any name, so every splash-screen module counts as enabled and no toggle
        // is consulted.
        return new ModulesRegistry(SPLASH_SCREEN_MODULES, new ProcessorSettings() {
            @Override
            public boolean isEnabled(final String name) {
                return true;
            }
        });
    }
}
