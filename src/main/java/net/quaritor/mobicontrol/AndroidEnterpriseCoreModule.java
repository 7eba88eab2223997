/*
 * A Guice module base that fetches the enterprise device manager once from the context's system
 * services. It binds that instance and its security policy, then passes the same manager to the
 * subclass so it can bind further policies.
 */
package net.quaritor.mobicontrol;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.Context;

import com.google.inject.AbstractModule;

import org.jetbrains.annotations.NotNull;

/**
 * Binds the device's enterprise manager (the "enterprise_policy" system service) and its security
 * policy, and lets subclasses bind the other policies it hands out.
 */
public abstract class AndroidEnterpriseCoreModule extends AbstractModule {
    private final Context context;

    protected AndroidEnterpriseCoreModule(@NotNull final Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    protected void configure() {
        // Looked up while configure runs, so the context must be usable when the injector is
        // created; on a device without this service the value is null and configure fails.
        final EnterpriseDeviceManager enterpriseDeviceManager = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
        bind(EnterpriseDeviceManager.class).toInstance(enterpriseDeviceManager);
        bind(SecurityPolicy.class).toInstance(enterpriseDeviceManager.getSecurityPolicy());
        configurePolicies(enterpriseDeviceManager);
    }

    protected abstract void configurePolicies(EnterpriseDeviceManager enterpriseDeviceManager);
}
