/*
 * Starts a device check-in and reports its end to a WorkingEnvironmentCallback once.
 * ensureCheckinComplete registers a receiver for the completion broadcast, sends the check-in
 * request and schedules a ten-minute timeout. Whichever of the receiver or the timeout fires first
 * goes through finish. finish moves onto the scheduler, where the checkinComplete flag lets only
 * the first outcome unregister the receiver and call the callback; the later one returns with no
 * effect.
 */
package com.google.android.apps.work.dpcsupport;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Asks the device's check-in service to check the device in, and reports once it says it has.
 * Play Services can be updated only on a device that has checked in.
 */
class CheckinHelper {

    static final String ACTION_CHECKIN = "com.google.android.checkin.CHECKIN_NOW";
    static final String ACTION_CHECKIN_COMPLETE = "com.google.android.checkin.CHECKIN_COMPLETE";
    /**
     * Ten minutes, that is 600,000 ms, which is why the scheduler is given MILLISECONDS with it.
     */
    static final long CHECKIN_TIMEOUT_MS = MINUTES.toMillis(10L);

    private final Context context;
    private final ScheduledExecutorService scheduler;
    /** Set by the first outcome; the other one is then ignored. */
    private boolean checkinComplete = false;

    CheckinHelper(Context context, ScheduledExecutorService scheduler) {
        this.context = context;
        this.scheduler = scheduler;
    }

    void ensureCheckinComplete(final WorkingEnvironmentCallback callback) {
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                finish(this, callback, null);
            }
        };
        // The receiver is registered before the request is broadcast, so a completion that arrives
        // quickly is not missed.
        context.registerReceiver(receiver, new IntentFilter(ACTION_CHECKIN_COMPLETE),
                Context.RECEIVER_EXPORTED);
        Log.i("dpcsupport", "Requesting check-in.");
        context.sendBroadcast(new Intent(ACTION_CHECKIN));
        // The timeout task is not cancelled on success. It still runs after ten minutes, and
        // finish ignores it because the flag is already set.
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                finish(receiver, callback, Error.CHECKIN_TIMEOUT);
            }
        }, CHECKIN_TIMEOUT_MS, MILLISECONDS);
    }

    /** Reports from the scheduler, so the outcome and the timeout are handled on one executor. */
    private void finish(final BroadcastReceiver receiver, final WorkingEnvironmentCallback callback,
            final Error error) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                // Unregistering the same receiver a second time would throw
                // IllegalArgumentException, so the flag also limits unregisterReceiver to one
                // call.
                if (checkinComplete) {
                    return;
                }
                checkinComplete = true;
                context.unregisterReceiver(receiver);
                // A null error marks the broadcast path; the timeout path always passes
                // CHECKIN_TIMEOUT.
                if (error == null) {
                    callback.onSuccess();
                } else {
                    Log.e("dpcsupport", "Timed out waiting for check-in.");
                    callback.onFailure(error);
                }
            }
        });
    }
}
