/*
 * Builds a Guice injector for the splash-screen lockdown. get() reads the device configuration
 * through a fresh AgentConfigurationStorage and pairs it with a CapabilitySet built from
 * Capability.NONE and Capability.all(). It logs the result, then combines processor settings,
 * kiosk and management modules into one composite module. The overridden factory methods supply a
 * new RcModuleFactory, the splash-screen module registry and an empty visitor list.
 * enforceRcModule always returns a DisabledRcModule, whatever arguments it gets.
 */
package net.quaritor.mobicontrol;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Stage;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.agent.AgentConfiguration;
import net.quaritor.mobicontrol.agent.AgentConfigurationStorage;
import net.quaritor.mobicontrol.agent.Capability;
import net.quaritor.mobicontrol.agent.CapabilitySet;
import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.lockdown.kiosk.KioskModule;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.module.AbstractInjectorProvider;
import net.quaritor.mobicontrol.module.CompositeModule;
import net.quaritor.mobicontrol.module.DisabledRcModule;
import net.quaritor.mobicontrol.module.ModuleVisitor;
import net.quaritor.mobicontrol.module.ModulesRegistry;
import net.quaritor.mobicontrol.processor.ProcessorSettings;
import net.quaritor.mobicontrol.processor.ProcessorSettingsModule;
import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;

/**
 * Provides the injector used by the splash screen lockdown.
 */
 
public class SplashScreenLockDownInjectorProvider extends AbstractInjectorProvider {
    /**
     * Log tag, the same string that is passed to the parent constructor.
     */
    private final String tag;
    /**
     * Also passed to the parent; kept here to build the ProcessorSettingsModule in get().
     */
    private final ProcessorSettings processorSettings;
    private final Application application;
 
    public SplashScreenLockDownInjectorProvider(Application application,
                                                Provider<Logger> logger,
                                                ProcessorSettings processorSettings) {
        super(application, logger, "soti", processorSettings);
        tag = "soti";
        this.processorSettings = processorSettings;
        this.application = application;
    }
 
    /* (non-Javadoc)
     * @see com.google.inject.Provider#get()
     */
    @Override
    public Injector get() {
 
        // KioskModule receives the application context rather than the Application object.
        Context appCtx = this.application.getApplicationContext();
        // A new storage object is created on every get() call, so each injector is built from the
        // settings stored at that moment.
        DeviceConfiguration deviceConfiguration =
                createAgentConfigurationManager(new AgentConfigurationStorage(application)).getConfiguration();
 
        AgentConfiguration agentConfiguration = new AgentConfiguration(
                deviceConfiguration,
                new CapabilitySet(
                        Capability.NONE,
                        Capability.all()
                )
        );
 
        Log.i(tag, String.format("[SplashScreenLockDownInjectorProvider][get] - agent configuration: %s", agentConfiguration));
        Log.i(tag, String.format("[SplashScreenLockDownInjectorProvider][get] - package: %s", application.getPackageName()));
        // The logged version numbers are literals in this method, not read from the installed
        // package.
        Log.i(tag, String.format("[SplashScreenLockDownInjectorProvider][get] - version: %s.%s.%s", 13, 33, 1010));
 
        // createModuleVisitors is overridden to return an empty list, so the composite starts with
        // no visitors.
        CompositeModule configuration = new CompositeModule(createModuleVisitors());
        configuration.add(new ProcessorSettingsModule(processorSettings));
        configuration.add(new KioskModule(appCtx));
        // The management modules are derived from the agent configuration built above; Guice fails
        // injector creation if any key is bound twice across these modules.
        configuration.add(createManagementModules(agentConfiguration));
 
        // Stage.PRODUCTION makes Guice create singletons eagerly, so binding or construction
        // errors surface here rather than on first use.
        return Guice.createInjector(Stage.PRODUCTION, configuration);
    }
 
    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.module.AbstractInjectorProvider#createRcModuleFactory()
     */
    @Override
    protected RcModuleFactory createRcModuleFactory() {
        return new RcModuleFactory();
    }
 
    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.module.AbstractInjectorProvider#createModulesRegistry()
     */
    @Override
    protected ModulesRegistry createModulesRegistry() {
        return ModuleRegistryFactory.createRegistryForSplashScreen();
    }
 
    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.module.AbstractInjectorProvider#createModuleVisitors()
     */
    @Override
    protected List<ModuleVisitor> createModuleVisitors() {
        return new ArrayList<>();
    }
 
    /* (non-Javadoc)
     * @see net.quaritor.mobicontrol.module.AbstractInjectorProvider#enforceRcModule(net.quaritor.mobicontrol.agent.CapabilitySet, net.quaritor.mobicontrol.agent.DeviceConfiguration)
     */
    @Override
    public Module enforceRcModule(CapabilitySet capabilities, DeviceConfiguration deviceConfiguration) {
        // Both arguments are ignored.
        return new DisabledRcModule();
    }
}
