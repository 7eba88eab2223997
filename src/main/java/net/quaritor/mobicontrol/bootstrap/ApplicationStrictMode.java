/*
 * A single enable action, which StrictModeFactory builds either as a no-op or as real policies.
 */
package net.quaritor.mobicontrol.bootstrap;

public interface ApplicationStrictMode {
    void enable();
}
