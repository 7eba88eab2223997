package net.quaritor.mobicontrol;

import android.app.Application;
import android.content.res.Configuration;

import com.google.inject.Injector;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.messagebus.MessageHandler;
import net.quaritor.mobicontrol.configuration.ConfigurationMessage;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.bootstrap.ApplicationStrictMode;
import net.quaritor.mobicontrol.bootstrap.InjectorBootstrapper;
import net.quaritor.mobicontrol.bootstrap.InjectorCallback;

import org.jetbrains.annotations.NotNull;

/**
 * Holds application state (application, injector).
 */
public class ApplicationStateWrapper {

    private final Application application;
    private final InjectorBootstrapper injectorBootstrapper;
    private final Provider<Injector> injectorProvider;
    private final ApplicationStrictMode applicationStrictMode;
    /**
     * Assigned in the injector-ready callback (or by a rollback that waits for the injector) and
     * read by the other lifecycle methods. Volatile makes that write visible to whichever thread
     * reads it later.
     */
    private volatile MessageBus messageBus;

    public ApplicationStateWrapper(@NotNull final Application application, @NotNull final InjectorBootstrapper injectorBootstrapper,
                                   @NotNull final Provider<Injector> injectorProvider, @NotNull ApplicationStrictMode applicationStrictMode) {
        this.application = application;
        this.injectorBootstrapper = injectorBootstrapper;
        this.injectorProvider = injectorProvider;
        this.applicationStrictMode = applicationStrictMode;
    }

    public Application getApplication() {
        return application;
    }

    public Injector getInjector() {
        return injectorBootstrapper.getInjector();
    }

    public boolean hasInjector() {
        return injectorBootstrapper.isReady();
    }

    public void getInjectorAsync(final InjectorCallback injectorCallback) {
        Assert.notNull(injectorCallback, "injectorCallback parameter can't be null.");
        injectorBootstrapper.getInjectorAsync(injectorCallback);
    }

    /**
     * Strict mode is enabled before the bootstrapper starts, so the injector bootstrap already
     * runs under it.
     */
    public void onCreate() {
        applicationStrictMode.enable();
        injectorBootstrapper.start(injectorProvider, new InjectorCallback() {
            @Override
            public void onInjectorReady(final Injector injector) {
                // Until this callback runs, messageBus is null.
                messageBus = injector.getInstance(MessageBus.class);

                // The startup stages are posted in a fixed order: pre_startup, startup, then
                // post_startup. Each one gets a fresh handler.
                messageBus.post(Message.create("net.quaritor.mobicontrol.lifecycle.pre_startup"), MessageHandler.create());
                messageBus.post(Message.create("net.quaritor.mobicontrol.lifecycle.startup"), MessageHandler.create());
                messageBus.post(Message.create("net.quaritor.mobicontrol.lifecycle.post_startup"), MessageHandler.create());
            }
        });
    }

    public void onTerminate() {
        // Terminates the bootstrapper first, then posts the three shutdown stages in order through
        // the bus obtained at startup. Without that bus the startup stages were never posted, so
        // there is nothing to shut down.
        injectorBootstrapper.terminate();
        if (messageBus != null) {
            messageBus.post("net.quaritor.mobicontrol.lifecycle.pre_shutdown");
            messageBus.post("net.quaritor.mobicontrol.lifecycle.shutdown");
            messageBus.post("net.quaritor.mobicontrol.lifecycle.post_shutdown");
        }
    }

    public void onConfigurationChanged(final Configuration configuration) {
        // While the injector is not ready, configuration changes are dropped rather than queued.
        if (injectorBootstrapper.isReady()) {
            messageBus.post(ConfigurationMessage.fromConfiguration(configuration));
        }
    }

    public void onRollback() {
        // Terminates the bootstrapper, then posts the rollback feature message. A rollback asked
        // for during the bootstrap waits for its injector, which holds the bus.
        if (messageBus == null) {
            messageBus = getInjector().getInstance(MessageBus.class);
        }
        injectorBootstrapper.terminate();
        messageBus.post(Message.create("net.quaritor.mobicontrol.feature", "rollback"));
    }

}
