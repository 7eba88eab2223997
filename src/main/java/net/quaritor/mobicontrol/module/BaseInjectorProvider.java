/*
 * Builds the agent's Guice injector from the stored device configuration. get reads the
 * configuration through the storage hook, wraps it in an agent configuration, collects the base
 * modules plus a remote-control factory binding, and feeds them through a composite module so the
 * visitors see every module.
 */
package net.quaritor.mobicontrol.module;

import android.app.Application;
import android.util.Log;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Stage;

import java.util.List;

import net.quaritor.mobicontrol.agent.AgentConfiguration;
import net.quaritor.mobicontrol.agent.AgentConfigurationStorage;
import net.quaritor.mobicontrol.agent.Capability;
import net.quaritor.mobicontrol.agent.CapabilitySet;
import net.quaritor.mobicontrol.agent.DeviceConfiguration;
import net.quaritor.mobicontrol.agentconfig.DeviceInfo;
import net.quaritor.mobicontrol.agentconfig.ManagementConfig;
import net.quaritor.mobicontrol.agentconfig.RemoteControlSettings;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;
import net.quaritor.mobicontrol.toggle.ToggleRouter;

/**
 * The agent's injector: the stored device configuration selects the feature modules and the
 * remote-control module; every visitor sees each module as it is installed.
 */
public abstract class BaseInjectorProvider extends AbstractInjectorProvider {

    protected BaseInjectorProvider(final Application application, final Provider<Logger> loggerProvider,
                                   final String tag, final ToggleRouter toggleRouter) {
        // The toggle router is passed on as the processor settings.
        super(application, loggerProvider, tag, toggleRouter);
    }

    @Override
    public Injector get() {
        // Read once per get call, so a later change to the stored configuration only shows in a
        // later injector.
        final DeviceConfiguration deviceConfiguration =
                createAgentConfigurationManager(new AgentConfigurationStorage(getApplication())).getConfiguration();
        final AgentConfiguration agentConfiguration =
                new AgentConfiguration(deviceConfiguration, new CapabilitySet(Capability.NONE, Capability.all()));
        Log.i(getTag(), String.format("[BaseInjectorProvider][get] - agent configuration: %s", agentConfiguration));

        final CompositeModule configuration = new CompositeModule(createModuleVisitors());
        configuration.add(createManagementModules(agentConfiguration));
        // In production stage Guice creates singleton bindings eagerly, so singletons such as the
        // kiosk command are built, and any binding error is thrown, during this call.
        return Guice.createInjector(Stage.PRODUCTION, configuration);
    }

    /**
     * Adds the remote-control module factory, bound for the remote-control code.
     */
    @Override
    protected List<Module> createManagementModules(final ManagementConfig managementConfig) {
        // The factory binding is appended after all base modules.
        final List<Module> list = super.createManagementModules(managementConfig);
        final RcModuleFactory rcModuleFactory = createRcModuleFactory();
        list.add(new AbstractModule() {
            @Override
            protected void configure() {
                bind(RcModuleFactory.class).toInstance(rcModuleFactory);
            }
        });
        return list;
    }

    @Override
    public Module enforceRcModule(final CapabilitySet capabilities, final DeviceConfiguration deviceConfiguration) {
        // The device configuration serves as both the remote-control settings and the device info;
        // the capability set is not used.
        return enforceRcModule(deviceConfiguration, deviceConfiguration);
    }

    public abstract Module enforceRcModule(RemoteControlSettings remoteControlSettings, DeviceInfo deviceInfo);
}
