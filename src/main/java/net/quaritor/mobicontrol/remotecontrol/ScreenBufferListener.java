/*
 * The frame sink that SotiScreenCaptureUnified passes on to its renderer in
 * registerScreenCallback.
 */
package net.quaritor.mobicontrol.remotecontrol;

/**
 * Receives the frames the screen capture renders: the bytes, the width and the height.
 */
public interface ScreenBufferListener {
    void onBufferReceived(byte[] data, int width, int height);
}
