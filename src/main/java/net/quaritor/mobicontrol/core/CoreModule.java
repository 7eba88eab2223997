/*
 * Builds the injector's base bindings from the Application and main-thread Handler passed in. It
 * fixes the shared context, the admin component, two single-thread executors and the message bus,
 * and declares the multibinding maps that feature modules add entries to. It also installs a type
 * listener that registers every injected Managed instance with the bus, which is how
 * ConfigurationChangeRelay, created eagerly here, receives bus messages.
 */
package net.quaritor.mobicontrol.core;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.name.Names;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import net.quaritor.mobicontrol.MainActivity;
import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.admin.AgentDeviceAdminReceiver;
import net.quaritor.mobicontrol.configuration.ConfigurationChangeRelay;
import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.pendingaction.PendingActionWorker;
import net.quaritor.mobicontrol.script.ApplyCommand;
import net.quaritor.mobicontrol.script.ApplyScriptCommand;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.snapshot.SnapshotItem;
import net.quaritor.mobicontrol.usage.UsageStatsProvider;

/**
 * The agent's core bindings: the application, its context, its device administrator, the
 * main-thread handler, a background executor and the message bus, which every injected Managed
 * object is registered with; a scheduled executor and usage access; and the maps that feature
 * modules add to: script commands (with "apply", which runs the apply commands), apply commands,
 * snapshot items and pending action workers.
 */
public class CoreModule extends AbstractModule {
    private final Application application;
    private final Handler handler;

    public CoreModule(final Application application, final Handler handler) {
        this.application = application;
        this.handler = handler;
    }

    @Override
    protected void configure() {
        bind(Application.class).toInstance(application);
        // Every injected Context is the application context, never an activity.
        bind(Context.class).toInstance(application);
        bind(Handler.class).toInstance(handler);
        // The device administrator component for anything that injects an @Admin ComponentName,
        // such as ChromeRestrictionManager.
        bind(ComponentName.class).annotatedWith(Admin.class).toInstance(new ComponentName(application, AgentDeviceAdminReceiver.class));
        // Each executor has one worker thread, so the tasks submitted to it run one at a time, in
        // order.
        bind(ExecutorService.class).toInstance(Executors.newSingleThreadExecutor());
        bind(ScheduledExecutorService.class).toInstance(Executors.newSingleThreadScheduledExecutor());
        bind(UsageStatsProvider.class).annotatedWith(Names.named("usage_stats")).to(UsageStatsProvider.class).in(Singleton.class);
        bind(MessageBus.class);
        // Eager, so the relay exists and is on the bus as soon as the injector is built.
        bind(ConfigurationChangeRelay.class).asEagerSingleton();
        bind(Class.class).annotatedWith(Names.named("named-main-activity")).toInstance(MainActivity.class);
        // Declaring each map here makes it injectable, as an empty map when no feature module adds
        // to it. The script map starts with the apply command.
        MapBinder.newMapBinder(binder(), String.class, ScriptCommand.class)
                .addBinding(ApplyScriptCommand.NAME).to(ApplyScriptCommand.class).in(Singleton.class);
        MapBinder.newMapBinder(binder(), String.class, ApplyCommand.class);
        MapBinder.newMapBinder(binder(), String.class, SnapshotItem.class);
        MapBinder.newMapBinder(binder(), PendingActionType.class, PendingActionWorker.class);
        // Runs for every type that Guice injects.
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
                if (type.getRawType().isAnnotationPresent(Managed.class)) {
                    // Only a provider can be taken during the encounter, because the injector
                    // isn't ready yet; get is called later, once per instance.
                    final Provider<MessageBus> messageBus = encounter.getProvider(MessageBus.class);
                    encounter.register(new InjectionListener<I>() {
                        @Override
                        public void afterInjection(final I injectee) {
                            // Each instance of a Managed type is registered as soon as its
                            // injection finishes, before it is handed out.
                            messageBus.get().registerManaged(injectee);
                        }
                    });
                }
            }
        });
    }
}
