/*
 * Immutable pair of a device profile and a capability set, handed out through ManagementConfig so
 * the management modules can be chosen from both.
 */
package net.quaritor.mobicontrol.agent;

import net.quaritor.mobicontrol.agentconfig.ManagementConfig;

public final class AgentConfiguration implements ManagementConfig {
    private final DeviceConfiguration deviceConfiguration;
    private final CapabilitySet capabilities;

    public AgentConfiguration(final DeviceConfiguration deviceConfiguration, final CapabilitySet capabilities) {
        this.deviceConfiguration = deviceConfiguration;
        this.capabilities = capabilities;
    }

    @Override
    public DeviceConfiguration getDeviceConfiguration() {
        return deviceConfiguration;
    }

    @Override
    public CapabilitySet getCapabilities() {
        return capabilities;
    }

    @Override
    public String toString() {
        // Uses DeviceConfiguration's own text, for example "AgentConfiguration{GOOGLE
        // AFW_MANAGED_DEVICE 23 NONE, capabilities=[NONE]}".
        return "AgentConfiguration{" + deviceConfiguration + ", capabilities=" + capabilities + '}';
    }
}
