/*
 * Forwards every broadcast it receives to BroadcastService by starting that service with the
 * original Intent attached as an extra; it does no filtering or other work itself.
 */
package net.quaritor.mobicontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.quaritor.mobicontrol.BroadcastService;

/**
 * Hands each system broadcast the manifest routes here to BroadcastService, inside its
 * DATA_INTENT extra.
 */
public class SystemBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Intent is Parcelable, which lets the whole broadcast travel as a single extra under
        // DATA_INTENT.
        context.startService(new Intent(context, BroadcastService.class).putExtra(BroadcastService.DATA_INTENT, intent));
    }
}
