/*
 * A one-method interface whose parameters mirror ScreenBufferListener's: frame bytes, then width,
 * then height.
 */
package net.quaritor.mobicontrol.remotecontrol;

/**
 * Receives each captured screen frame (its bytes, width and height) for the remote viewer.
 */
public interface ScreenCallback {
    void onScreenChanged(byte[] data, int width, int height);
}
