/*
 * Holds no state; Guice builds it through the empty injectable constructor.
 */
package net.quaritor.mobicontrol.admin;

import com.google.inject.Inject;

/**
 * The agent's device administrator, as the features that act as it know it.
 */
public class AdminContext {
    @Inject
    public AdminContext() {
    }
}
