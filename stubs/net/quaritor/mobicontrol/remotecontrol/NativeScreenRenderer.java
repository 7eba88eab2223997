// Stand-in for the native screen-capture engine (the device renderer the agent reaches through
// JNI): it renders frames of a fixed pattern at the configured geometry, rotation, scale and colour
// depth, and hands each to the registered listener.
package net.quaritor.mobicontrol.remotecontrol;

final class NativeScreenRenderer {
    private final int width;
    private final int height;
    private final int bitsPerPixel;
    private ScreenBufferListener listener;

    NativeScreenRenderer(final int width, final int height, final int bitsPerPixel) {
        this.width = width;
        this.height = height;
        this.bitsPerPixel = bitsPerPixel;
    }

    void setListener(final ScreenBufferListener listener) {
        this.listener = listener;
    }

    /** Renders one frame; a 90 or 270 degree rotation swaps the sides, a colour reduction sets the bits per pixel. */
    void renderFrame(final int rotation, final int scalePercent, final int colorBits) {
        final boolean sideways = rotation % 2 == 1;
        final int frameWidth = (sideways ? height : width) * scalePercent / 100;
        final int frameHeight = (sideways ? width : height) * scalePercent / 100;
        final int bytesPerPixel = Math.max(1, (colorBits > 0 ? colorBits : bitsPerPixel) / 8);
        final byte[] frame = new byte[frameWidth * frameHeight * bytesPerPixel];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) (i % bytesPerPixel == 0 ? i / bytesPerPixel : 0xFF);
        }
        if (listener != null) {
            listener.onBufferReceived(frame, frameWidth, frameHeight);
        }
    }
}
