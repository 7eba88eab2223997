/*
 * Binds LockdownManager to one instance, built from the given context when the module is
 * configured.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.content.Context;

import com.google.inject.AbstractModule;

import net.quaritor.mobicontrol.lockdown.LockdownManager;

public class KioskModule extends AbstractModule {
    private final Context context;

    public KioskModule(final Context context) {
        this.context = context;
    }

    @Override
    protected void configure() {
        bind(LockdownManager.class).toInstance(new LockdownManager(context));
    }
}
