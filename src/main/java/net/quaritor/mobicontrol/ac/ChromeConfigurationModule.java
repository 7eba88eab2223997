/*
 * Guice module that wires Chrome's managed configuration features. It applies only to Google
 * vendor devices whose model is an Android for Work managed profile or managed device. The proxy
 * and URL blacklist features each get their own Configuration, named after the feature and told
 * apart by a qualifier annotation. Three restriction providers are added to one set, so anything
 * that injects the set of RestrictionProvider receives all of them together. The policies are
 * singletons, so each provider and its other users share one policy state.
 */
package net.quaritor.mobicontrol.ac;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;

import net.quaritor.mobicontrol.ac.bookmarks.BookmarksPolicy;
import net.quaritor.mobicontrol.ac.bookmarks.BookmarksRestrictionProvider;
import net.quaritor.mobicontrol.ac.chromeproxy.ChromeProxyFeature;
import net.quaritor.mobicontrol.ac.chromeproxy.ChromeProxyPolicy;
import net.quaritor.mobicontrol.ac.chromeproxy.ChromeProxyQualifier;
import net.quaritor.mobicontrol.ac.chromeproxy.ChromeProxyRestrictionProvider;
import net.quaritor.mobicontrol.ac.urlblacklist.UrlBlacklistFeature;
import net.quaritor.mobicontrol.ac.urlblacklist.UrlBlacklistPolicy;
import net.quaritor.mobicontrol.ac.urlblacklist.UrlBlacklistQualifier;
import net.quaritor.mobicontrol.ac.urlblacklist.UrlBlacklistRestrictionProvider;
import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.browser.bookmark.BookmarkHandler;
import net.quaritor.mobicontrol.chrome.RestrictionProvider;
import net.quaritor.mobicontrol.config.Configuration;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

/**
 * Chrome's managed configurations on Android for Work: the proxy, URL blacklist and bookmarks
 * policies, each a part of Chrome's restrictions.
 */
@FeatureModule("chrome-configuration")
@VendorFilter(Vendor.GOOGLE)
@DeviceModelFilter({DeviceModel.AFW_MANAGED_PROFILE, DeviceModel.AFW_MANAGED_DEVICE})
public class ChromeConfigurationModule extends AbstractModule {
    @Override
    protected void configure() {
        // Each Configuration is reachable only through its qualifier annotation; an injection
        // point that asks for a plain Configuration gets neither of these.
        bind(Configuration.class).annotatedWith(ChromeProxyQualifier.class).toInstance(new Configuration(ChromeProxyFeature.FEATURE_NAME));
        bind(Configuration.class).annotatedWith(UrlBlacklistQualifier.class).toInstance(new Configuration(UrlBlacklistFeature.FEATURE_NAME));
        // A set multibinding, so other modules can add more providers to the same set of
        // RestrictionProvider.
        final Multibinder<RestrictionProvider> providers = Multibinder.newSetBinder(binder(), RestrictionProvider.class);
        providers.addBinding().to(ChromeProxyRestrictionProvider.class);
        providers.addBinding().to(UrlBlacklistRestrictionProvider.class);
        providers.addBinding().to(BookmarksRestrictionProvider.class);
        bind(ChromeProxyPolicy.class).in(Singleton.class);
        bind(UrlBlacklistPolicy.class).in(Singleton.class);
        // Singleton scope on this linked binding means every BookmarkHandler injection gets one
        // shared BookmarksPolicy.
        bind(BookmarkHandler.class).to(BookmarksPolicy.class).in(Singleton.class);
    }
}
