/*
 * Guice module for the exchange feature that, on top of the shared Exchange bindings, points the
 * e-mail policy at AfwExchangePolicy and names the e-mail app package under AppPackage.
 */
package net.quaritor.mobicontrol.email;

import android.os.Build;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.email.exchange.afw.AfwExchangePolicy;
import net.quaritor.mobicontrol.injection.AppPackage;
import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * Exchange e-mail on Android-for-Work devices and profiles of Lollipop (API levels 21 and 22, the
 * level the deprecated policy targets): the account is set up in the Android-for-Work e-mail app.
 */
@FeatureModule("exchange")
@DeviceModelFilter({DeviceModel.AFW_MANAGED_DEVICE, DeviceModel.AFW_MANAGED_PROFILE})
@ApiLevelFilter(min = Build.VERSION_CODES.LOLLIPOP, max = Build.VERSION_CODES.LOLLIPOP_MR1)
public class AfwExchangeModule extends ExchangeModule {
    public static final String EMAIL_APP = "com.google.android.email";

    @Override
    protected void configurePolicy() {
        // Binds the package string as a constant under @AppPackage, so any injected @AppPackage
        // String receives it; GmailExchangeModule makes no such binding.
        bindConstant().annotatedWith(AppPackage.class).to(EMAIL_APP);
        // Singleton scope keeps one policy instance for the lifetime of the injector.
        bind(EmailPolicy.class).to(AfwExchangePolicy.class).in(Singleton.class);
    }
}
