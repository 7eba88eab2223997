/*
 * Read-only view of a device profile that gives only its SDK level.
 */
package net.quaritor.mobicontrol.agentconfig;

public interface DeviceInfo {
    int getSdkVersion();
}
