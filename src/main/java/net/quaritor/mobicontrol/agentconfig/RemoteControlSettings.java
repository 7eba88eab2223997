/*
 * Read-only view of a device profile that gives only its remote-control type.
 */
package net.quaritor.mobicontrol.agentconfig;

import net.quaritor.mobicontrol.remotecontrol.RcModuleType;

public interface RemoteControlSettings {
    RcModuleType getRcType();
}
