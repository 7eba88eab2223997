/*
 * Holds the inputs every injector build needs and assembles the base module list; subclasses
 * supply the remote-control module, the module registry and the visitors through abstract hooks,
 * and build the injector in get. The list puts the logger and device configuration bindings first,
 * then the remote-control module, then the registry's feature modules.
 */
package net.quaritor.mobicontrol.module;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.agent.AgentConfigurationStorage;
import net.quaritor.mobicontrol.agent.CapabilitySet;
import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.agentconfig.ManagementConfig;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.processor.ProcessorSettings;
import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;

/**
 * Builds an injector from the management modules a device configuration selects. The hooks are
 * called from get, never from the constructor, so subclasses may set their fields after super.
 */
public abstract class AbstractInjectorProvider implements Provider<Injector> {
    private final Application application;
    private final Provider<Logger> loggerProvider;
    private final String tag;
    private final ProcessorSettings processorSettings;

    protected AbstractInjectorProvider(final Application application, final Provider<Logger> loggerProvider,
                                       final String tag, final ProcessorSettings processorSettings) {
        this.application = application;
        this.loggerProvider = loggerProvider;
        this.tag = tag;
        this.processorSettings = processorSettings;
    }

    protected Application getApplication() {
        return application;
    }

    protected Provider<Logger> getLoggerProvider() {
        return loggerProvider;
    }

    protected String getTag() {
        return tag;
    }

    protected ProcessorSettings getProcessorSettings() {
        return processorSettings;
    }

    /**
     * Hook that may wrap or replace the storage; the default returns it unchanged.
     */
    protected AgentConfigurationStorage createAgentConfigurationManager(final AgentConfigurationStorage storage) {
        return storage;
    }

    /**
     * The logger and device configuration bindings, the remote-control module, then the feature
     * modules of the registry.
     */
    protected List<Module> createManagementModules(final ManagementConfig managementConfig) {
        // Returns a mutable list so an overriding subclass can append further modules.
        final List<Module> list = new ArrayList<>();
        list.add(new AbstractModule() {
            @Override
            protected void configure() {
                // Logger is bound to the provider, so each injection asks it for a logger; whether
                // that is one instance depends on the provider passed in.
                bind(Logger.class).toProvider(loggerProvider);
                // Bound as an instance: the configuration is read once and not refreshed for this
                // injector.
                bind(DeviceConfiguration.class).toInstance(managementConfig.getDeviceConfiguration());
            }
        });
        list.add(enforceRcModule(managementConfig.getCapabilities(), managementConfig.getDeviceConfiguration()));
        // The registry builds the feature modules from the application and the device
        // configuration.
        list.addAll(createModulesRegistry().createModules(application, managementConfig.getDeviceConfiguration()));
        return list;
    }

    protected abstract RcModuleFactory createRcModuleFactory();

    protected abstract ModulesRegistry createModulesRegistry();

    protected abstract List<ModuleVisitor> createModuleVisitors();

    public abstract Module enforceRcModule(CapabilitySet capabilities, DeviceConfiguration deviceConfiguration);
}
