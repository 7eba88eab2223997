/*
 * Implemented by AgentConfiguration, which returns the profile and capability set it was built
 * with.
 */
package net.quaritor.mobicontrol.agentconfig;

import net.quaritor.mobicontrol.agent.CapabilitySet;
import net.quaritor.mobicontrol.agent.DeviceConfiguration;

/**
 * What the management modules are chosen from.
 */
public interface ManagementConfig {
    DeviceConfiguration getDeviceConfiguration();

    CapabilitySet getCapabilities();
}
