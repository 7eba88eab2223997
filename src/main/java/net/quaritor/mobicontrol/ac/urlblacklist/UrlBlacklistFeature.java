/*
 * Marks the UrlBlacklist feature for activation, taking its Configuration from the binding
 * qualified by UrlBlacklistQualifier and passing it to BaseFeature.
 */
package net.quaritor.mobicontrol.ac.urlblacklist;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.config.Configuration;
import net.quaritor.mobicontrol.feature.base.BaseFeature;

import org.jetbrains.annotations.NotNull;

/**
 * Feature marker for the URL blacklist.
 */
public class UrlBlacklistFeature extends BaseFeature {
    public static final String FEATURE_NAME = "UrlBlacklist";

    @Inject
    public UrlBlacklistFeature(@UrlBlacklistQualifier @NotNull final Configuration configuration) {
        super(configuration);
    }
}
