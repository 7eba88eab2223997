/*
 * Marks the ChromeProxy feature for activation, taking its Configuration from the binding
 * qualified by ChromeProxyQualifier and passing it to BaseFeature.
 */
package net.quaritor.mobicontrol.ac.chromeproxy;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.config.Configuration;
import net.quaritor.mobicontrol.feature.base.BaseFeature;

import org.jetbrains.annotations.NotNull;

/**
 * Feature marker for feature activation purposes.
 */
public class ChromeProxyFeature extends BaseFeature {
    public static final String FEATURE_NAME = "ChromeProxy";

    @Inject
    public ChromeProxyFeature(@ChromeProxyQualifier @NotNull final Configuration configuration) {
        super(configuration);
    }
}
