/*
 * An injectable class with an empty constructor and no state or methods.
 */
package net.quaritor.mobicontrol.policy;

import com.google.inject.Inject;

/**
 * The device's policies, as the vendor features apply them.
 */
public class PolicyManager {
    @Inject
    public PolicyManager() {
    }
}
