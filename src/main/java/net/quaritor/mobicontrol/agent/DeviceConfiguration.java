/*
 * Immutable device profile shown through two narrow interfaces: DeviceInfo gives the SDK level and
 * RemoteControlSettings gives the remote-control type. Vendor and model are read from the class
 * itself.
 */
package net.quaritor.mobicontrol.agent;

import net.quaritor.mobicontrol.agentconfig.DeviceInfo;
import net.quaritor.mobicontrol.agentconfig.RemoteControlSettings;
import net.quaritor.mobicontrol.remotecontrol.RcModuleType;

/**
 * The device profile: vendor, model, SDK level and remote-control type.
 */
public final class DeviceConfiguration implements DeviceInfo, RemoteControlSettings {
    private final Vendor vendor;
    private final DeviceModel deviceModel;
    private final int sdkVersion;
    private final RcModuleType rcType;

    public DeviceConfiguration(final Vendor vendor, final DeviceModel deviceModel, final int sdkVersion, final RcModuleType rcType) {
        this.vendor = vendor;
        this.deviceModel = deviceModel;
        this.sdkVersion = sdkVersion;
        this.rcType = rcType;
    }

    public Vendor getVendor() {
        return vendor;
    }

    public DeviceModel getDeviceModel() {
        return deviceModel;
    }

    @Override
    public int getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public RcModuleType getRcType() {
        return rcType;
    }

    @Override
    public String toString() {
        // Fields separated by spaces, for example "SAMSUNG GENERIC 28 NONE". AgentConfiguration
        // puts this text into its own string form.
        return vendor + " " + deviceModel + " " + sdkVersion + " " + rcType;
    }
}
