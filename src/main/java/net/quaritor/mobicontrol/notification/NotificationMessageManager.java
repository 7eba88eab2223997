/*
 * Turns NotificationMessage values into status-bar notifications through the system
 * NotificationManager. On Android O and later the constructor first creates the channel that every
 * notification is posted to. addNotification then posts each message under a fresh id, so no
 * notification replaces an earlier one.
 */
package net.quaritor.mobicontrol.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import net.quaritor.mobicontrol.core.R;

/**
 * Posts the agent's notifications to the status bar, each under its own id.
 */
@Singleton
public class NotificationMessageManager {
    private static final String CHANNEL = "agent";

    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Serves as both the next notification id and the PendingIntent request code; it changes only
     * under the instance lock and wraps to negative after Integer.MAX_VALUE posts.
     */
    private int nextId = 1;

    @Inject
    public NotificationMessageManager(final Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public synchronized void addNotification(final NotificationMessage message) {
        // The title is always the app name; the defaults combine bitwise, so sound plus vibration
        // gives DEFAULT_SOUND | DEFAULT_VIBRATE and neither gives 0.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message.getMessage())
                .setAutoCancel(message.isAutoCancel())
                .setDefaults((message.hasSound() ? Notification.DEFAULT_SOUND : 0)
                        | (message.hasVibration() ? Notification.DEFAULT_VIBRATE : 0));
        if (message.getIntent() != null) {
            // Using nextId as the request code keeps each PendingIntent distinct; with a shared
            // code, FLAG_UPDATE_CURRENT would rewrite the extras of an earlier notification's
            // intent whenever the intents compare equal.
            builder.setContentIntent(PendingIntent.getActivity(context, nextId, message.getIntent(),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        notificationManager.notify(nextId, builder.build());
        nextId++;
    }
}
