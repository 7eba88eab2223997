/*
 * Callback that receives the injector once InjectorBootstrapper has built it.
 */
package net.quaritor.mobicontrol.bootstrap;

import com.google.inject.Injector;

public interface InjectorCallback {
    void onInjectorReady(Injector injector);
}
