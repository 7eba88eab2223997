/*
 * Builds the agent's injector setup: it supplies the remote-control module factory, the module
 * registry, the management modules and the module visitors to BaseInjectorProvider, and picks one
 * remote-control module from settings and device data. The constructor hands the toggle router to
 * the base class and also keeps it, because the registry is built from it later. The handler is
 * kept only to build CoreModule, which is appended to the management modules the base class
 * returns.
 */
package net.quaritor.mobicontrol;

import android.app.Application;
import android.os.Handler;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.Provider;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.agentconfig.DeviceInfo;
import net.quaritor.mobicontrol.agentconfig.ManagementConfig;
import net.quaritor.mobicontrol.agentconfig.RemoteControlSettings;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.module.BaseInjectorProvider;
import net.quaritor.mobicontrol.module.DefaultRcModule;
import net.quaritor.mobicontrol.module.ModuleInspector;
import net.quaritor.mobicontrol.module.ModuleVisitor;
import net.quaritor.mobicontrol.module.ModulesRegistry;
import net.quaritor.mobicontrol.core.CoreModule;
import net.quaritor.mobicontrol.device.AndroidVersion;
import net.quaritor.mobicontrol.toggle.ToggleRouter;
import net.quaritor.mobicontrol.remotecontrol.RcMediaProjectionModule;
import net.quaritor.mobicontrol.remotecontrol.RcModuleFactory;
import net.quaritor.mobicontrol.remotecontrol.RcModuleJellyBean;
import net.quaritor.mobicontrol.remotecontrol.RcModuleLegacy;
import net.quaritor.mobicontrol.remotecontrol.RcModuleType;
import net.quaritor.mobicontrol.remotecontrol.RcSamsungModule;
import net.quaritor.mobicontrol.remotecontrol.RcSonyModule;
import net.quaritor.mobicontrol.vpn.VpnModuleVisitor;

/**
 * Agent injector configuration provider.
 */
public class AgentInjectorProvider extends BaseInjectorProvider {
    private final Handler handler;
    private final ToggleRouter toggleRouter;

    /**
     * Passes the fixed "soti" value and the toggle router to the base class before storing the
     * handler and the router.
     */
    public AgentInjectorProvider(final Application application, final Provider<Logger> loggerPrv, final Handler handler, final ToggleRouter toggleRouter) {
        super(application, loggerPrv, "soti", toggleRouter);
        this.handler = handler;
        this.toggleRouter = toggleRouter;
    }

    @Override
    protected RcModuleFactory createRcModuleFactory() {
        // Six remote-control types are registered, each to its own module. The static pairing here
        // maps androidRcPlus to RcModuleJellyBean and virtualDisplay to RcModuleLegacy, whereas
        // enforceRcModule picks between those two by SDK level.
        final RcModuleFactory factory = new RcModuleFactory();
        factory.register(RcModuleType.sony(), new RcSonyModule());
        factory.register(RcModuleType.mediaProjection(), new RcMediaProjectionModule());
        factory.register(RcModuleType.samsung(), new RcSamsungModule());
        factory.register(RcModuleType.androidRcPlus(), new RcModuleJellyBean());
        factory.register(RcModuleType.virtualDisplay(), new RcModuleLegacy());
        factory.register(RcModuleType.defaultType(), new DefaultRcModule());
        return factory;
    }

    @Override
    protected ModulesRegistry createModulesRegistry() {
        return ModuleRegistryFactory.createRegistryForAgent(toggleRouter);
    }

    @Override
    protected List<Module> createManagementModules(final ManagementConfig managementConfig) {
        // The base list is extended rather than replaced, so CoreModule comes after every module
        // the base class adds.
        final List<Module> list = super.createManagementModules(managementConfig);

        list.add(new CoreModule(getApplication(), handler));

        return list;
    }

    @Override
    protected List<ModuleVisitor> createModuleVisitors() {
        // Visitors are returned in list order, with the VPN visitor before the inspector.
        final List<ModuleVisitor> list = new ArrayList<>();
        list.add(new VpnModuleVisitor());
        list.add(new ModuleInspector());
        return list;
    }

    @Override
    public Module enforceRcModule(final RemoteControlSettings remoteControlSettings, final DeviceInfo deviceInfo) {
        // Any type the switch does not match keeps this DefaultRcModule.
        AbstractModule rcModule = new DefaultRcModule();

        switch (remoteControlSettings.getRcType()) {
            case SAMSUNG_RC_V1:
                rcModule = new RcSamsungModule();
                break;
            case ANDROID_RC_PLUS:
            case VIRTUAL_DISPLAY:
                // Both ANDROID_RC_PLUS and VIRTUAL_DISPLAY land here. A device reporting an SDK at
                // or above AndroidVersion.JELLY_BEAN's version gets RcModuleJellyBean, and any
                // lower SDK gets RcModuleLegacy.
                rcModule = deviceInfo.getSdkVersion() >= AndroidVersion.JELLY_BEAN.getVersion() ? new RcModuleJellyBean() : new RcModuleLegacy();
                break;
            case ANDROID_MEDIA_PROJECTION:
                rcModule = new RcMediaProjectionModule();
                break;
            case SONY_DEVICE_CONTROL:
                // Execution continues into default, which only breaks, so the Sony module is what
                // gets returned.
                rcModule = new RcSonyModule();
            default:
                break;
        }

        return rcModule;
    }
}
