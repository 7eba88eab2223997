// Stand-in for the device's Google check-in service (a device service, not to be had here): asked
// to check in, it answers at once that the device has checked in.
package com.google.android.gms.checkin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CheckinService extends BroadcastReceiver {

    public static final String ACTION_CHECKIN = "com.google.android.checkin.CHECKIN_NOW";

    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("com.google.android.checkin.CHECKIN_COMPLETE"));
    }
}
