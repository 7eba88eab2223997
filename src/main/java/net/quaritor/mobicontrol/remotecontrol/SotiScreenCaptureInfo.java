/*
 * An immutable snapshot of capture size, pixel depth and remote-control method bits, built by
 * getCaptureProperties.
 */
package net.quaritor.mobicontrol.remotecontrol;

/**
 * The capture's geometry and the remote-control methods it supports (a bit set).
 */
public class SotiScreenCaptureInfo {
    private final int width;
    private final int height;
    private final int bitsPerPixel;
    /**
     * A bit set: SotiScreenCaptureUnified reports its lowest set bit as the current method, so
     * 0b0110 means method 0b0010.
     */
    private final int supportedRemoteControlMethods;

    public SotiScreenCaptureInfo(final int width, final int height, final int bitsPerPixel, final int supportedRemoteControlMethods) {
        this.width = width;
        this.height = height;
        this.bitsPerPixel = bitsPerPixel;
        this.supportedRemoteControlMethods = supportedRemoteControlMethods;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitsPerPixel() {
        return bitsPerPixel;
    }

    public int getSupportedRemoteControlMethods() {
        return supportedRemoteControlMethods;
    }
}
