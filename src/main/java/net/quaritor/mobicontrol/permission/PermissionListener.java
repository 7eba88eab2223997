/*
 * Callbacks a permission request makes about its outcome, plus a query asking whether a listener
 * still needs the permission.
 */
package net.quaritor.mobicontrol.permission;

public interface PermissionListener {
    void permissionGranted(PermissionRequest permissionRequest);

    void permissionRevoked(PermissionRequest permissionRequest);

    boolean stillNeedsPermission(PermissionRequest permissionRequest);
}
