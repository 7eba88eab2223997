/*
 * Provides NativeScreenEngineWrapper through a singleton-scoped @Provides method, which gets it
 * from getInstance and hands it the injected SettingsStorage before anyone receives it.
 */
package net.quaritor.mobicontrol.remotecontrol;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * Binds the remote-control screen engine over the device's screen-capture manager; it reads the
 * rotation fix (RcOrientationFix) from the agent's settings.
 */
public class ScreenEngineModule extends AbstractModule {
    /**
     * Singleton scope runs this at most once per injector, so setSettingsStorage is called once
     * per injector.
     */
    @Provides
    @Singleton
    NativeScreenEngineWrapper provideScreenEngine(final Context context, final SettingsStorage settingsStorage) {
        final NativeScreenEngineWrapper engine = NativeScreenEngineWrapper.getInstance(context);
        engine.setSettingsStorage(settingsStorage);
        return engine;
    }
}
