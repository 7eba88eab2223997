/*
 * Streams a downloaded Play Store package into a new PackageInstaller session, commits it and
 * reports the result to a WorkingEnvironmentCallback. installPlayStore copies the input into the
 * session, registers an InstallSessionCallback on the main looper and commits. That callback waits
 * for onFinished of the same session id, unregisters itself and reports success or failure on the
 * scheduler. An IOException during the copy reports failure at once. The input stream is always
 * closed by installPlayStore.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ScheduledExecutorService;

/** Installs a downloaded Play Store through a {@link PackageInstaller} session. */
class PlayStoreInstaller {

    /**
     * Action of the broadcast the commit's PendingIntent carries; it is limited to this app's
     * package below.
     */
    private static final String ACTION_INSTALL_COMPLETE =
            "com.google.android.apps.work.dpcsupport.PLAY_STORE_INSTALL_COMPLETE";

    private final Context context;
    private final ScheduledExecutorService scheduler;
    private final PackageInstaller packageInstaller;

    PlayStoreInstaller(Context context, ComponentName admin, ScheduledExecutorService scheduler) {
        this.context = context;
        this.scheduler = scheduler;
        packageInstaller = context.getPackageManager().getPackageInstaller();
    }

    /** Writes {@code input} into a new session and commits it; the session's result is reported. */
    @WorkerThread
    void installPlayStore(InputStream input, final WorkingEnvironmentCallback callback) {
        try {
            PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Names the package the session installs; com.android.vending is the Play Store's
            // package name.
            params.setAppPackageName("com.android.vending");
            final int sessionId = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionId);
            // Offset 0 and length -1 tell the session the size is unknown, so bytes are accepted
            // until the input ends.
            OutputStream output = session.openWrite("PlayStore", 0, -1);
            // Copies 16 KiB at a time, and each pass writes only the count bytes read. For
            // example, a 40,000-byte download goes in as 16,384, 16,384 and then 7,232 bytes, and
            // read returns -1 to end the loop.
            byte[] buffer = new byte[16384];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            // fsync makes the written bytes durable before the stream is closed and the session
            // committed.
            session.fsync(output);
            output.close();
            // Registered before commit so that onFinished for this session cannot arrive before a
            // listener exists; the main looper runs the callback's methods.
            packageInstaller.registerSessionCallback(new InstallSessionCallback(sessionId, callback),
                    new Handler(Looper.getMainLooper()));
            Intent intent = new Intent(ACTION_INSTALL_COMPLETE).setPackage(context.getPackageName());
            // Using the session id as the request code keeps the PendingIntent of each session
            // distinct.
            session.commit(PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_MUTABLE).getIntentSender());
            // Closing the session only releases this app's handle; the committed install carries
            // on.
            session.close();
        } catch (IOException e) {
            Log.e("dpcsupport", "Play Store install failed.", e);
            callback.onFailure(Error.PLAY_STORE_INSTALL_FAILED);
        } finally {
            try {
                // Runs on both success and failure, so the caller never closes the download
                // itself.
                input.close();
            } catch (IOException ignored) {
                // The download is no longer needed.
            }
        }
    }

    /**
     * Receives events for every session of the package installer, but acts only on the one with
     * the stored id.
     */
    private class InstallSessionCallback extends PackageInstaller.SessionCallback {
        private final int sessionId;
        private final WorkingEnvironmentCallback callback;

        InstallSessionCallback(int sessionId, WorkingEnvironmentCallback callback) {
            this.sessionId = sessionId;
            this.callback = callback;
        }

        @Override
        public void onCreated(int sessionId) {}

        @Override
        public void onBadgingChanged(int sessionId) {}

        @Override
        public void onActiveChanged(int sessionId, boolean active) {}

        @Override
        public void onProgressChanged(int sessionId, float progress) {}

        @Override
        public void onFinished(int sessionId, final boolean success) {
            // Finishes of other sessions on the device come through here too and are ignored.
            if (sessionId != this.sessionId) {
                return;
            }
            // Unregistered on the first matching finish, so the callback reports at most once.
            packageInstaller.unregisterSessionCallback(this);
            // Reported from the scheduler, like every other step of the preparation.
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure(Error.PLAY_STORE_INSTALL_FAILED);
                    }
                }
            });
        }
    }
}
