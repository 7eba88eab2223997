/*
 * Process-wide singleton that drives native screen capture for remote control. It collects screen
 * geometry, issues start, stop, pause and resume operations through the screen manager, forwards
 * captured frames to a ScreenCallback, and keeps capture rotation in step with local rotation
 * broadcasts. start runs initializeScreenEngine, pushes the corrected rotation, then sends START.
 * screenSetupCompleted, set once width times height is positive, gates the control calls, which
 * are silent no-ops before it. Most methods lock the instance, but stop, setScreenCallback and
 * initSonyController do not.
 */
package net.quaritor.mobicontrol.remotecontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.base.Optional;

import net.quaritor.sensor.RotationSensor;
import net.quaritor.mobicontrol.BroadcastReceiver.BroadcastReceiverWrapper;
import net.quaritor.mobicontrol.configuration.ConfigurationChangeRelay;
import net.quaritor.mobicontrol.remotecontrol.exception.RemoteControlException;

import org.jetbrains.annotations.NotNull;

public class NativeScreenEngineWrapper extends BaseNativeScreenEngine {

    /**
     * Created by the first getInstance call using that caller's Context; contexts passed later are
     * ignored.
     */
    private static NativeScreenEngineWrapper nativeScreenEngineWrapper;

    private ScreenCallback screenCallback;
    private BroadcastReceiver rotationChangeListener;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only used to reach LocalBroadcastManager; it stays null after the no-argument constructor.
     */
    private Context context;

    private SotiScreenCaptureInfo screenCaptureInfo;

    private ScreenBufferListener screenChangeObserver;

    /**
     * Latches true once geometry is known; nothing here sets it back to false.
     */
    private boolean screenSetupCompleted;

    /**
     * Last corrected rotation, 0 to 3; it decides whether ScreenGeometry swaps width and height.
     */
    private int rotation;
    /**
     * Raw reported dimensions; zero means geometry has not been collected yet.
     */
    private int width;
    private int height;
    private int bpp;

    private NativeScreenEngineWrapper() {

    }

    private NativeScreenEngineWrapper(@NotNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single instance.
     */
    static public synchronized @NotNull NativeScreenEngineWrapper getInstance(@NotNull Context context) {
        if (nativeScreenEngineWrapper == null) {
            nativeScreenEngineWrapper = new NativeScreenEngineWrapper(context);
            Log.i("soti", ">>> Created native screen engine wrapper: " + nativeScreenEngineWrapper);
        }

        return nativeScreenEngineWrapper;
    }

    /**
     * A non-null callback is only stored and receives frames through the observer registered by
     * start; null also detaches the native callback, but only after setup.
     */
    public void setScreenCallback(ScreenCallback callback) {
        Log.d("soti", "[NativeScreenEngineWrapper][setScreenCallback] - begin@" + callback);
        screenCallback = callback;
        if (screenSetupCompleted) {
            SotiScreenManager apiWrapper = getSotiScreenManager();
            if (callback == null && apiWrapper != null) {
                apiWrapper.unregisterScreenCallback();
            }
        }
        Log.d("soti", "[NativeScreenEngineWrapper][setScreenCallback] - end");
    }

    /**
     * @return false when the engine could not be set up or the capture did not start
     */
    public synchronized boolean start() {
        Log.d("soti", "[NativeScreenEngineWrapper][start] - begin");
        boolean started = false;

        try {
            initializeScreenEngine();

            // Rotation is read again after calibration and sent before START, so capture begins in
            // the current orientation; this overwrites the value calibrateRotation stored.
            rotation = getCorrectedRotation(new RotationSensor().getRotation());
            getSotiScreenManager().changeRotation(rotation);
            getSotiScreenManager().executeOperation(ScreenOperation.START);
            started = true;

        } catch (RemoteControlException rce) {
            Log.e("soti", "[NativeScreenEngineWrapper][start] Err=" + rce);
        }

        Log.d("soti", "[NativeScreenEngineWrapper][start] - end");
        return started;
    }

    /**
     * Listeners are removed even when setup never completed; STOP followed by READY leaves the
     * manager in the same state setupScreenEngine leaves it after collecting geometry.
     */
    public void stop() {
        Log.d("soti", "[NativeScreenEngineWrapper][stop] - begin");

        unregisterScreenChangeObserver();
        unregisterRotationListener();

        if (screenSetupCompleted) {
            try {
                getSotiScreenManager().executeOperation(ScreenOperation.STOP);
                getSotiScreenManager().executeOperation(ScreenOperation.READY);
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][stop] Err=" + rce);
            }
        }

        Log.d("soti", "[NativeScreenEngineWrapper][stop] - end");
    }

    /**
     * Before setup this does nothing; errors are logged and not rethrown, as in resume and the
     * setters below.
     */
    public synchronized void pause() {
        if (screenSetupCompleted) {
            try {
                getSotiScreenManager().executeOperation(ScreenOperation.PAUSE);
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][pause] Err=" + rce);
            }
        }
    }

    public synchronized void resume() {
        if (screenSetupCompleted) {
            try {
                getSotiScreenManager().executeOperation(ScreenOperation.RESUME);
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][resume] Err=" + rce);
            }
        }
    }

    /**
     * The value goes to the screen manager as given; no range is checked here.
     */
    public synchronized void setColorReduction(int value) {
        if (screenSetupCompleted) {
            try {
                getSotiScreenManager().setColorReduction(value);
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][setColorReduction] Err=" + rce);
            }
        }
    }

    public synchronized void setScale(int value) {
        if (screenSetupCompleted) {
            try {
                getSotiScreenManager().setScale(value);
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][setScale] Err=" + rce);
            }
        }
    }

    public synchronized void setQuality(int value) {
        if (screenSetupCompleted) {
            try {
                getSotiScreenManager().setQuality(value);
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][setQuality] Err=" + rce);
            }
        }
    }

    /**
     * Acknowledges a screen buffer to the manager, once per delivered frame by the caller.
     */
    public synchronized void ackReceived() {
        if (screenSetupCompleted) {
            try {
                getSotiScreenManager().acknowledgeScreenBuffer();
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][ackReceived] Err=" + rce);
            }
        }
    }


    /**
     * Calling it may itself collect geometry and send READY; the result is -1 when setup fails or
     * the manager throws.
     */
    public synchronized int getCurrentRemoteControlMethod() {
        if (setupScreenEngine()) {
            // Collect information about screen
            try {
                return getSotiScreenManager().getCurrentRemoteControlMethod();
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][getCurrentRemoteControlMethod] Err=%s", rce);
            }
        }

        return -1;
    }

    /**
     * Also returns -1 when the capture properties are absent.
     */
    public synchronized int getSupportedRemoteControlMethods() {
        if (setupScreenEngine()) {
            // Collect information about screen
            try {
                Optional<SotiScreenCaptureInfo> opCaptureInfo = getSotiScreenManager().getCaptureProperties();
                if (opCaptureInfo.isPresent()) {
                    return opCaptureInfo.get().getSupportedRemoteControlMethods();
                }
            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][getSupportedRemoteControlMethods] Err=" + rce);
            }
        }

        return -1;
    }

    /**
     * After changing the methods, the full initialization runs again: rotation is recalibrated,
     * while geometry is not re-read because width times height is already positive, and listeners
     * are not registered twice.
     */
    public synchronized void setSupportedRemoteControlMethods(int rcMethods) {
        if (setupScreenEngine()) {
            // Collect information about screen
            try {
                getSotiScreenManager().setSupportedRemoteControlMethods(rcMethods);
                initializeScreenEngine();

            } catch (RemoteControlException rce) {
                Log.d("soti", "[NativeScreenEngineWrapper][setSupportedRemoteControlMethods] Err=" + rce);
            }
        }
    }

    public synchronized int getRotation() {
        return rotation;
    }

    /**
     * Updates only the cached value; nothing is sent to the screen manager.
     */
    public synchronized void setRotation(int value) { rotation = value;}

    /**
     * At 0 or 180 degrees the reported sizes are used as is; at 90 or 270 they swap, so width 800
     * and height 1280 at rotation 1 give width 1280.
     */
    private synchronized int getCorrectedWidth() {
        return (rotation == ROTATION_0 || rotation == ROTATION_180) ? width : height;
    }

    private synchronized int getCorrectedHeight() {
        return (rotation == ROTATION_0 || rotation == ROTATION_180) ? height : width;
    }

    @Override
    public synchronized boolean setupScreenEngine() {

        // The product is zero if either side is zero, so properties are queried on every call
        // until both are known, and never again afterwards; READY is sent only after a successful
        // query.
        if ((width * height) == 0) { // Collect configuration info if not already collected
            try {
                Optional<SotiScreenCaptureInfo> opCaptureInfo = getSotiScreenManager().getCaptureProperties();
                if (opCaptureInfo.isPresent()) {
                    screenCaptureInfo = opCaptureInfo.get();
                    width = screenCaptureInfo.getWidth();
                    height = screenCaptureInfo.getHeight();
                    bpp = screenCaptureInfo.getBitsPerPixel();

                    getSotiScreenManager().executeOperation(ScreenOperation.READY);
                }
            } catch (RemoteControlException rce) {
                Log.w("soti", "[NativeScreenEngineWrapper][setupScreenEngine] Err=" + rce);
            }
        }
        if (!screenSetupCompleted) screenSetupCompleted = ((width * height) > 0);
        return screenSetupCompleted;
    }

    /**
     * Not gated by setup; returns -1 when the manager throws.
     */
    public int initSonyController(RemoteViewController remoteViewController) {

        int iRet = -1;
        try {
            iRet = getSotiScreenManager().initSonyController(remoteViewController);
        } catch (RemoteControlException rce) {
            Log.w("soti", "[NativeScreenEngineWrapper][initSonyController] Err=" + rce);
        }
        return iRet;
    }

    /**
     * Stores whether correction applies, then caches the corrected sensor rotation without sending
     * it to the manager; start does that.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected synchronized void calibrateRotation() {
        setRotationCorrectionRequired(this.isRotationCorrectionRequired());

        rotation = this.getCorrectedRotation(new RotationSensor().getRotation());
    }

    private BroadcastReceiver createRotationListener() {

        // The raw rotation comes from the "params" extra, defaulting to 0; the cache changes only
        // after the manager accepts the new value, so a failed change is tried again on the next
        // broadcast.
        return new BroadcastReceiverWrapper() {
            @Override
            public void onProcess(Context context, Intent intent) {

                if (screenSetupCompleted) {
                    int newRotation = getCorrectedRotation(intent.getIntExtra("params", 0));
                    if (rotation != newRotation) {
                        try {
                            getSotiScreenManager().changeRotation(newRotation);
                            setRotation(newRotation);
                        } catch (RemoteControlException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
    }

    private ScreenBufferListener createScreenChangeObserver() {
        return new ScreenBufferListener() {
            @Override
            public void onBufferReceived(byte[] data, int width, int height) {
                // Frames are dropped while no callback is set or before setup completes.
                if (screenSetupCompleted && screenCallback != null) screenCallback.onScreenChanged(data, width, height);
            }
        };
    }

    @Override
    protected void registerScreenChangeObserver() throws RemoteControlException {
        // The null check keeps repeated initializeScreenEngine calls from registering a second
        // observer.
        if (screenChangeObserver == null) {
            screenChangeObserver = createScreenChangeObserver();
            getSotiScreenManager().registerScreenCallback(screenChangeObserver);
        }
    }

    @Override
    protected void unregisterScreenChangeObserver() {
        if (screenChangeObserver != null) {
            getSotiScreenManager().unregisterScreenCallback();
            screenChangeObserver = null;
        }
    }

    @Override
    protected void registerRotationListener() {

        // Registers once, and only with the local broadcast manager for
        // ConfigurationChangeRelay.ACTION, so only in-process broadcasts arrive.
        if (rotationChangeListener == null) {
            rotationChangeListener = createRotationListener();
            localBroadcastManager = LocalBroadcastManager.getInstance(context);
            localBroadcastManager.registerReceiver(rotationChangeListener, new IntentFilter(ConfigurationChangeRelay.ACTION));
        }
    }

    @Override
    protected void unregisterRotationListener() {
        if (rotationChangeListener != null) {
            localBroadcastManager.unregisterReceiver(rotationChangeListener);
            rotationChangeListener = null;
        }
    }

    /**
     * Read-only view of the wrapper's geometry; each call reads the current rotation, so sizes
     * follow orientation changes.
     */
    public static class ScreenGeometry {
        private final NativeScreenEngineWrapper wrapper;

        public ScreenGeometry(@NotNull NativeScreenEngineWrapper wrapper) {
            this.wrapper = wrapper;
        }

        public int getWidth() {
            return wrapper.getCorrectedWidth();
        }

        public int getHeight() {
            return wrapper.getCorrectedHeight();
        }

        public int getBitsPerPixel() {
            return wrapper.bpp;
        }
    }
}
