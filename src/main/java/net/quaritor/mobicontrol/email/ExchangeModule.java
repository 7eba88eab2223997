/*
 * Shared Guice bindings for Exchange e-mail: one ExchangeProcessor instance serves both the apply
 * command and the pending-action worker, and each subclass adds its own policy binding.
 */
package net.quaritor.mobicontrol.email;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.google.inject.Provides;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.email.exchange.afw.ExchangeProcessor;
import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;

/**
 * Exchange e-mail: "apply eas" and the pending e-mail actions go to the processor, which hands the
 * account to the e-mail policy each profile binds.
 */
public abstract class ExchangeModule extends BindingModule {
    @Override
    protected void configure() {
        bind(ExchangeProcessor.class).in(Singleton.class);
        getApplyCommandBinder().addBinding("eas").to(ExchangeProcessor.class);
        getPendingActionWorkerBinder().addBinding(PendingActionType.EAS_GMAIL_START).to(ExchangeProcessor.class);
        // Runs last so that a subclass binds EmailPolicy, which ExchangeProcessor needs injected;
        // without that binding the injector cannot build the processor.
        configurePolicy();
    }

    protected abstract void configurePolicy();

    @Provides
    DevicePolicyManager provideDevicePolicyManager(final Context context) {
        // Unscoped, so the system service is looked up on every injection.
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
