/*
 * The contract that drives a capture: lifecycle operations, a frame listener, image settings and
 * remote-control method bits. Every method except unregisterScreenCallback may throw
 * RemoteControlException, so unregistering never fails with a checked exception.
 * getCaptureProperties returns an Optional, which lets an implementation report that it has no
 * capture.
 */
package net.quaritor.mobicontrol.remotecontrol;

import com.google.common.base.Optional;

import net.quaritor.mobicontrol.remotecontrol.exception.RemoteControlException;

/**
 * Drives the device's screen capture for a remote-control session.
 */
public interface SotiScreenManager {
    Optional<SotiScreenCaptureInfo> getCaptureProperties() throws RemoteControlException;

    void executeOperation(ScreenOperation operation) throws RemoteControlException;

    void registerScreenCallback(ScreenBufferListener listener) throws RemoteControlException;

    void unregisterScreenCallback();

    void changeRotation(int rotation) throws RemoteControlException;

    void setColorReduction(int value) throws RemoteControlException;

    void setScale(int value) throws RemoteControlException;

    void setQuality(int value) throws RemoteControlException;

    void acknowledgeScreenBuffer() throws RemoteControlException;

    int getCurrentRemoteControlMethod() throws RemoteControlException;

    void setSupportedRemoteControlMethods(int methods) throws RemoteControlException;

    int initSonyController(RemoteViewController controller) throws RemoteControlException;
}
