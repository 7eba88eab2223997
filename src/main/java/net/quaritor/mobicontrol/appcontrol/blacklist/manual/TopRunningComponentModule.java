/*
 * Binds TopRunningComponent to TopRunningComponentProvider as one shared instance for the eagerly
 * bound top-running-component feature.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import com.google.inject.Singleton;

import net.quaritor.mobicontrol.appcontrol.TopRunningComponentProvider;
import net.quaritor.mobicontrol.module.EagerBinding;
import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.FeatureModule;

@EagerBinding(true)
@FeatureModule("top-running-component")
public class TopRunningComponentModule extends BindingModule {
    @Override
    protected final void configure() {
        bindTopRunningComponentProvider();
    }

    protected void bindTopRunningComponentProvider() {
        bind(TopRunningComponent.class).to(TopRunningComponentProvider.class).in(Singleton.class);
    }
}
