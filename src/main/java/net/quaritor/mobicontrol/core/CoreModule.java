package net.quaritor.mobicontrol.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matchers;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.spi.InjectionListener;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

import net.quaritor.mobicontrol.messagebus.Managed;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.script.ScriptCommand;

/**
 * The agent's core bindings: the application, its context, the main-thread handler and the
 * message bus, which every injected Managed object is registered with, and the map of script
 * commands that feature modules add to.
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
        bind(Context.class).toInstance(application);
        bind(Handler.class).toInstance(handler);
        bind(MessageBus.class);
        MapBinder.newMapBinder(binder(), String.class, ScriptCommand.class);
        bindListener(Matchers.any(), new TypeListener() {
            @Override
            public <I> void hear(final TypeLiteral<I> type, final TypeEncounter<I> encounter) {
                if (type.getRawType().isAnnotationPresent(Managed.class)) {
                    final Provider<MessageBus> messageBus = encounter.getProvider(MessageBus.class);
                    encounter.register(new InjectionListener<I>() {
                        @Override
                        public void afterInjection(final I injectee) {
                            messageBus.get().registerManaged(injectee);
                        }
                    });
                }
            }
        });
    }
}
