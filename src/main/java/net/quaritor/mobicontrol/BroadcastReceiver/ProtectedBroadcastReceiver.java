/*
 * Wraps the base receive in a catch, so a runtime failure in onProcess is logged under the "soti"
 * tag together with the intent instead of propagating.
 */
package net.quaritor.mobicontrol.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * A manifest receiver whose failure is logged rather than taking the agent's process down.
 */
public abstract class ProtectedBroadcastReceiver extends BroadcastReceiverWrapper {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            super.onReceive(context, intent);
        } catch (final RuntimeException e) {
            Log.e("soti", String.format("[%s][onReceive] - failed on %s", getClass().getSimpleName(), intent), e);
        }
    }
}
