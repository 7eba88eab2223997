/*
 * Implements SotiScreenManager over a NativeScreenRenderer sized once from the display. The
 * setting calls only store values, and frames come only from render(), which does nothing unless
 * the last operation was START or RESUME. A viewer registers a listener, starts the capture and
 * acknowledges each frame to get the next one.
 */
package net.quaritor.mobicontrol.remotecontrol;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.google.common.base.Optional;

/**
 * The screen-capture manager over the device's native renderer: it keeps the session's rotation,
 * scale, colour reduction, quality and remote-control method, and renders a frame when the capture
 * starts or resumes, when the viewer acknowledges the last frame and when the rotation changes.
 */
public class SotiScreenCaptureUnified implements SotiScreenManager {
    /**
     * A fixed 32-bit depth, passed both to the renderer and into the reported capture properties.
     */
    private static final int BITS_PER_PIXEL = 32;

    private final int width;
    private final int height;
    private final NativeScreenRenderer renderer;
    private boolean running;
    private int rotation;
    private int scale = 100;
    private int colorReduction;
    private int quality = 100;
    private int remoteControlMethods;

    public SotiScreenCaptureUnified(final Context context) {
        // Takes the display size without subtracting window decor, and reads it only once, so the
        // renderer keeps the size it had at construction.
        final Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        width = size.x;
        height = size.y;
        renderer = new NativeScreenRenderer(width, height, BITS_PER_PIXEL);
    }

    @Override
    public Optional<SotiScreenCaptureInfo> getCaptureProperties() {
        return Optional.of(new SotiScreenCaptureInfo(width, height, BITS_PER_PIXEL, remoteControlMethods));
    }

    @Override
    public synchronized void executeOperation(final ScreenOperation operation) {
        // READY, PAUSE and STOP all clear running: after PAUSE, acknowledgeScreenBuffer and
        // changeRotation store state but render nothing until RESUME.
        running = operation == ScreenOperation.START || operation == ScreenOperation.RESUME;
        Log.d("soti", "[SotiScreenCaptureUnified][executeOperation] " + operation + ": " + this);
        // Starting or resuming renders a frame at once, without waiting for an acknowledgement.
        render();
    }

    @Override
    public synchronized void registerScreenCallback(final ScreenBufferListener listener) {
        renderer.setListener(listener);
    }

    @Override
    public synchronized void unregisterScreenCallback() {
        renderer.setListener(null);
    }

    @Override
    public synchronized void changeRotation(final int rotation) {
        this.rotation = rotation;
        render();
    }

    @Override
    public synchronized void setColorReduction(final int value) {
        colorReduction = value;
    }

    @Override
    public synchronized void setScale(final int value) {
        scale = value;
    }

    @Override
    public synchronized void setQuality(final int value) {
        quality = value;
    }

    @Override
    public synchronized void acknowledgeScreenBuffer() {
        render();
    }

    @Override
    public int getCurrentRemoteControlMethod() {
        // The lowest set bit of the supported methods: 6 (0b110) gives 2, and 0 gives 0 when
        // nothing was set.
        return Integer.lowestOneBit(remoteControlMethods);
    }

    @Override
    public void setSupportedRemoteControlMethods(final int methods) {
        remoteControlMethods = methods;
    }

    @Override
    public int initSonyController(final RemoteViewController controller) {
        // Only tests for null, returning -1 for a missing controller and 0 otherwise; the
        // controller is not stored.
        return controller == null ? -1 : 0;
    }

    @Override
    public synchronized String toString() {
        return "capture " + width + "x" + height + " rotation " + rotation + " scale " + scale + "% colour "
                + colorReduction + " quality " + quality + (running ? " running" : " stopped");
    }

    /**
     * Every caller holds the lock; passes rotation, scale and colour reduction to the renderer.
     */
    private void render() {
        if (running) {
            renderer.renderFrame(rotation, scale, colorReduction);
        }
    }
}
