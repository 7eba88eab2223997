/*
 * Shows a draggable kiosk button in an overlay window through the WindowManager, keeps the service
 * in the foreground with an undismissable notification, and handles the button's touch, click,
 * long-click and drag events as its FloatingButtonDelegate. The static PARAMS holds the window
 * position as offsets from screen center; moveTo writes to it and pushes it to the window. When a
 * drag ends, a short ValueAnimator slides the button to a side chosen by the injected
 * PositionTransformer. Locally relayed configuration broadcasts move the button into the new
 * display bounds. onCreate must run first, since it creates the button, the window manager and the
 * cached display size that every other method reads.
 */
package net.quaritor.mobicontrol.lockdown.kiosk;

import android.animation.ValueAnimator;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.SoundEffectConstants;
import android.view.WindowManager;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.BaseApplication;
import net.quaritor.mobicontrol.BroadcastReceiver.BroadcastReceiverWrapper;
import net.quaritor.mobicontrol.configuration.ConfigurationChangeRelay;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.core.R;
import net.quaritor.mobicontrol.lockdown.kiosk.position.ButtonPosition;

public class AfwKioskFloatingButtonService extends Service implements FloatingButtonDelegate {
    /**
     * Used as the ID for both startForeground and notify, so both calls refer to one notification.
     */
    private static final int FLOATING_BUTTON_SERVICE_ID = -559087325;
    /**
     * Static, so it is built once at class load and shared by every instance; initParams replaces
     * its gravity with CENTER, which makes x and y offsets from the screen center.
     */
    private static final WindowManager.LayoutParams PARAMS = getLayoutParams();
    private static final int BUTTON_SNAP_ANIMATION_DURATION_IN_MILLISECONDS = 100;
    private KioskFloatingButton kioskFloatingButton;
    @Inject
    private Logger logger;
    private WindowManager windowManager;
    private BroadcastReceiver rotationChangeListener;
    /**
     * Last known display size; RotationReceiver replaces it, and the snap bounds are derived from
     * it.
     */
    private Point displaySize;
    /**
     * Set by the first getPosition call, which re-runs initParams once, when the button may have a
     * real size instead of the zero width and height a view reports before layout.
     */
    private boolean paramsReinitialized;
    private ValueAnimator snapButtonToTheSideAnimation;
    private ButtonPosition preAnimationButtonPosition;
    private ButtonPosition postAnimationButtonPosition;
    @Inject
    private PositionTransformer afwKioskFloatingButtonPositionTransformer;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Injection has to come before any use of logger or the position transformer.
        BaseApplication.getInjector().injectMembers(this);

        kioskFloatingButton = new KioskFloatingButton(this);
        kioskFloatingButton.setFloatingButtonDelegate(this);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        displaySize = getDisplaySize();
        initParams();
        try {
            // Adding an overlay window can throw SecurityException when the app lacks overlay
            // permission; the service then stops itself instead of running without a button.
            windowManager.addView(kioskFloatingButton, PARAMS);
        } catch (SecurityException e) {
            logger.error("[AfwKioskFloatingButtonService][onCreate] No permission to add views to WINDOW_SERVICE", e);
            // The button was never added, so onDestroy has no view to remove.
            kioskFloatingButton = null;
            stopSelf();
            return;
        }

        // The receiver is registered only once the view is in the window, so rotations never try
        // to move a missing view.
        registerRotationListener();
    }

    private void initParams() {
        final ButtonPosition availableDisplaySize = getAvailableDisplaySize(displaySize);

        PARAMS.gravity = Gravity.CENTER;
        // With CENTER gravity, x is the offset of the button's center from the screen center. For
        // a 1080 px wide display and a 120 px button, the available width is 960, x is 480, and
        // the button spans 960 to 1080, flush with the right edge.
        PARAMS.x = availableDisplaySize.x / 2;
        PARAMS.y = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        final Notification serviceNotification = getServiceNotification();
        // START_STICKY asks the system to recreate the service after it is killed; each start
        // reposts the same foreground notification.
        startForeground(FLOATING_BUTTON_SERVICE_ID, serviceNotification);
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(FLOATING_BUTTON_SERVICE_ID, serviceNotification);

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view is null when addView failed in onCreate, so there is nothing to remove.
        if (kioskFloatingButton != null) {
            windowManager.removeView(kioskFloatingButton);
        }
        unRegisterRotationListener();
    }

    private Notification getServiceNotification() {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_notification)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(this, 0, getKioskIntent(), PendingIntent.FLAG_UPDATE_CURRENT));

        final Notification notification = notificationBuilder.build();
        // FLAG_NO_CLEAR keeps the notification from being removed by a clear-all action.
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR;
        return notification;
    }

    private Intent getKioskIntent() {
        // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service context; the same
        // intent backs both the notification tap and a button click.
        Intent intent = new Intent(this, KioskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    private static WindowManager.LayoutParams getLayoutParams() {
        // TYPE_PRIORITY_PHONE puts the button above ordinary app windows, and FLAG_NOT_FOCUSABLE
        // leaves key input to the windows below it.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        return params;
    }

    private void registerRotationListener() {
        // The guard keeps a second call from registering another receiver.
        if (rotationChangeListener == null) {
            rotationChangeListener = createRotationListener();
            LocalBroadcastManager.getInstance(this).registerReceiver(rotationChangeListener, new IntentFilter(ConfigurationChangeRelay.ACTION));
        }
    }

    private void unRegisterRotationListener() {
        if (rotationChangeListener != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(rotationChangeListener);
        }
    }

    private BroadcastReceiver createRotationListener() {
        return new RotationReceiver();
    }

    private Point getDisplaySize() {
        final Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        return point;
    }

    private ButtonPosition getAvailableDisplaySize(Point point) {
        // The range the button's position can cover: the display size minus the button's own size.
        return new ButtonPosition(
                point.x - kioskFloatingButton.getWidth(),
                point.y - kioskFloatingButton.getHeight());
    }

    @Override
    public void onTouchDown() {
        kioskFloatingButton.playSoundEffect(SoundEffectConstants.CLICK);
        kioskFloatingButton.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP | HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        // A new touch stops any running snap, so the animation doesn't keep moving the button
        // while the user drags it.
        if (snapButtonToTheSideAnimation != null && snapButtonToTheSideAnimation.isRunning()) {
            snapButtonToTheSideAnimation.cancel();
        }
    }

    @Override
    public void onClick() {
        startActivity(getKioskIntent());
    }

    @Override
    public void onLongClick() {
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(AfwKioskCommand.TOGGLE_ADMIN_MODE));
    }

    @Override
    public void onMoveDone() {
        updateButtonPosition();
    }

    /**
     * The start and target positions live in fields that the update listener reads. Each animator
     * frame interpolates between them with the 0 to 1 fraction and calls moveTo, so the button
     * reaches the target after 100 ms.
     */
    private void updateButtonPosition() {
        preAnimationButtonPosition = new ButtonPosition(PARAMS.x, PARAMS.y);
        postAnimationButtonPosition = getPostAnimationButtonPosition();
        snapButtonToTheSideAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
        snapButtonToTheSideAnimation.setDuration(BUTTON_SNAP_ANIMATION_DURATION_IN_MILLISECONDS);
        snapButtonToTheSideAnimation.start();
        snapButtonToTheSideAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float animatedValue = (float) animation.getAnimatedValue();
                moveTo(new ButtonPosition(
                        getPartialAnimationResult(preAnimationButtonPosition.x, postAnimationButtonPosition.x, animatedValue),
                        getPartialAnimationResult(preAnimationButtonPosition.y, postAnimationButtonPosition.y, animatedValue)));
            }
        });
    }

    private static int getPartialAnimationResult(int start, int end, double fraction) {
        // With start 100, end 480 and fraction 0.5, this gives 100 + 380 × 0.5 = 290; the cast
        // truncates toward zero.
        return (int) (start + (end - start) * fraction);
    }

    private ButtonPosition getPostAnimationButtonPosition() {
        // Builds the bounds in center-relative coordinates: a 1080 px display and a 120 px button
        // give halfWidth 480, so x may range from -480 to 480.
        final int halfWidth = (displaySize.x - kioskFloatingButton.getWidth()) / 2;
        final int halfHeight = (displaySize.y - kioskFloatingButton.getHeight()) / 2;
        final ButtonPosition topLeftStartPosition = new ButtonPosition(-halfWidth, -halfHeight);
        final ButtonPosition bottomRightStartPosition = new ButtonPosition(halfWidth, halfHeight);
        // The current position comes from getPosition, which on its first call re-runs initParams
        // before reading PARAMS.
        return afwKioskFloatingButtonPositionTransformer.snapToSide(topLeftStartPosition, bottomRightStartPosition, getPosition());
    }

    @Override
    public void moveTo(ButtonPosition newValues) {
        PARAMS.x = newValues.x;
        PARAMS.y = newValues.y;
        // Called on every animation frame and after rotations; it pushes the shared PARAMS to the
        // button's window.
        windowManager.updateViewLayout(kioskFloatingButton, PARAMS);
    }


    @Override
    public ButtonPosition getPosition() {
        if (!paramsReinitialized) {
            initParams();
            paramsReinitialized = true;
        }
        return new ButtonPosition(PARAMS.x, PARAMS.y);
    }

    /**
     * Handles the broadcast relayed under ConfigurationChangeRelay.ACTION and rescales the
     * button's position from the old available area to the new one.
     */
    private class RotationReceiver extends BroadcastReceiverWrapper {
        @Override
        public void onProcess(Context context, Intent intent) {
            final Point newDisplaySize = getDisplaySize();
            final ButtonPosition newAvailableDisplaySize = getAvailableDisplaySize(newDisplaySize);
            // The old area must be computed before displaySize is overwritten on the next line, or
            // old and new would be the same.
            final ButtonPosition oldAvailableDisplayPosition = getAvailableDisplaySize(displaySize);
            displaySize = newDisplaySize;
            final ButtonPosition currentPosition = new ButtonPosition(PARAMS.x, PARAMS.y);
            final ButtonPosition newPosition = afwKioskFloatingButtonPositionTransformer.translateToNewDisplay(oldAvailableDisplayPosition, newAvailableDisplaySize, currentPosition);
            moveTo(newPosition);
        }
    }
}
