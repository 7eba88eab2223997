package net.quaritor.mobicontrol.remotecontrol;

/**
 * The device's remote view controller that the Sony remote-control method hands to the capture.
 */
public interface RemoteViewController {
}
