/*
 * Guice module for the exchange feature from API level 23 on: it binds the e-mail policy to
 * GmailExchangePolicy and supplies an AccountManager to the injector.
 */
package net.quaritor.mobicontrol.email;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Build;

import com.google.inject.Provides;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.email.exchange.afw.GmailExchangePolicy;
import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;

/**
 * Exchange e-mail on Android-for-Work devices and profiles from API level 23: the account is set
 * up in Gmail.
 */
@FeatureModule("exchange")
@DeviceModelFilter({DeviceModel.AFW_MANAGED_DEVICE, DeviceModel.AFW_MANAGED_PROFILE})
@ApiLevelFilter(min = Build.VERSION_CODES.M)
public class GmailExchangeModule extends ExchangeModule {
    @Override
    protected void configurePolicy() {
        // No AppPackage constant is bound here, unlike in AfwExchangeModule; this module's API
        // range starting at 23 does not overlap that module's 21 to 22.
        bind(EmailPolicy.class).to(GmailExchangePolicy.class).in(Singleton.class);
    }

    @Provides
    AccountManager provideAccountManager(final Context context) {
        return AccountManager.get(context);
    }
}
