/*
 * Concrete application that builds the logger provider and toggle router before the base onCreate
 * runs, because the base onCreate calls createStateWrapper, which needs both. The wrapper pairs
 * the shared bootstrapper with an AgentInjectorProvider and a strict mode chosen by the running
 * SDK.
 */
package net.quaritor.mobicontrol;

import android.os.Build;
import android.os.Handler;

import com.google.inject.Injector;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.logging.LoggerProvider;
import net.quaritor.mobicontrol.toggle.ToggleRouter;
import net.quaritor.mobicontrol.lockdown.LockdownManager;
import net.quaritor.mobicontrol.bootstrap.ApplicationStrictMode;
import net.quaritor.mobicontrol.bootstrap.InjectorBootstrapper;
import net.quaritor.mobicontrol.bootstrap.StrictModeFactory;

public class EnterpriseApplication extends BaseApplication {
    private Provider<Logger> loggerProvider;
    private ToggleRouter toggleRouter;

    @Override
    public void onCreate() {
        loggerProvider = new LoggerProvider(this, "mobicontrol.log", "soti");
        toggleRouter = createToggleRouter(loggerProvider.get());
        // The router is started before super.onCreate, so it is running before any state wrapper
        // exists.
        toggleRouter.start();
        super.onCreate();
    }

    @Override
    protected ApplicationStateWrapper createStateWrapper() {
        final InjectorBootstrapper bootstrapper = InjectorBootstrapper.getInstance();
        // new Handler() binds to the looper of the thread running onCreate.
        final AgentInjectorProvider injectorProvider = new AgentInjectorProvider(this, loggerProvider, new Handler(), toggleRouter);
        final ApplicationStrictMode strictMode = StrictModeFactory.create(this, Build.VERSION.SDK_INT);
        return new ApplicationStateWrapper(this, bootstrapper, injectorProvider, strictMode);
    }

    @Override
    public LockdownManager getLockdownManager() {
        // A new injector is built on every call, separate from the bootstrapped one, so repeated
        // calls do not share instances.
        final Injector injector = new SplashScreenLockDownInjectorProvider(this, loggerProvider, toggleRouter).get();
        return injector.getInstance(LockdownManager.class);
    }
}
