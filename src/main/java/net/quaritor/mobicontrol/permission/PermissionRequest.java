/*
 * Contract for one permission the user must grant; PermissionManager calls check on every request
 * it holds.
 */
package net.quaritor.mobicontrol.permission;

/**
 * A permission the agent needs from the user, with the listeners that wait for it.
 */
public interface PermissionRequest {
    boolean isGranted();

    /** Tells the listeners whether the permission was granted, and asks the user while one still needs it. */
    void check();
}
