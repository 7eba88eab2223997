/*
 * Supplies the injector with settings storage backed by the injected Android context. get
 * delegates to createStorage, which builds a new DefaultContextSettingsStorage around that same
 * context on every call, so whether one instance is shared depends only on how the binding is
 * scoped.
 */
package net.quaritor.mobicontrol.settings;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Provider;

import net.quaritor.mobicontrol.util.ContextSettingsStorage;
import net.quaritor.mobicontrol.util.DefaultContextSettingsStorage;

import org.jetbrains.annotations.NotNull;

/**
 * A provider for {@link ContextSettingsStorage}s.
 */
public class ContextSettingsStorageProvider implements Provider<ContextSettingsStorage> {

    private final Context context;

    @Override
    public ContextSettingsStorage get() {
        return createStorage();
    }

    /**
     * Constructor.
     *
     * @param context the context.
     */
    @SuppressWarnings("WeakerAccess")
    @Inject
    public ContextSettingsStorageProvider(@NotNull Context context) {
        this.context = context;
    }

    public ContextSettingsStorage createStorage() {
        return new DefaultContextSettingsStorage(context);
    }
}
