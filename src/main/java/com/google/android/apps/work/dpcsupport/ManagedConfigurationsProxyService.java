/*
 * Bound service whose binder is a Messenger wrapping a new ManagedConfigurationsProxyHandler, so
 * each message sent over the binding reaches that handler.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The service the Play Store binds to send managed configurations; its messages go to a
 * {@link ManagedConfigurationsProxyHandler}.
 */
public class ManagedConfigurationsProxyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // A new handler is built for every bind, with this service as its context.
        return new Messenger(new ManagedConfigurationsProxyHandler(this)).getBinder();
    }
}
