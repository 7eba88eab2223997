/*
 * Opens a stream to the Play Store download URL on the scheduler and hands it to a
 * DownloadCompleteListener. The URL is read from the system property at each download, so it can
 * change between calls. Either onComplete or onFailure is called once, on the scheduler thread.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ScheduledExecutorService;

/** Downloads the Play Store package on the scheduler. */
class PlayStoreDownloader {

    /** The setting (a system property) that names the URL the Play Store is downloaded from. */
    static final String PLAY_STORE_URL_SETTING = "dpcsupport.play_store_url";

    /**
     * On success, ownership of the stream passes to the listener; on failure, nothing is left
     * open.
     */
    interface DownloadCompleteListener {
        /** Gets the open download, which the listener reads and closes. */
        void onComplete(InputStream response);

        void onFailure(Error error);
    }

    private final ScheduledExecutorService scheduler;

    PlayStoreDownloader(Context context, ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    void downloadPlayStore(final DownloadCompleteListener listener) {
        scheduler.execute(new Runnable() {
            @Override
            public void run() {
                InputStream response;
                try {
                    // A malformed URL throws MalformedURLException, which is an IOException, so it
                    // takes the same failure path as a network error.
                    response = new URL(System.getProperty(PLAY_STORE_URL_SETTING)).openStream();
                } catch (IOException e) {
                    Log.e("dpcsupport", "Play Store download failed.", e);
                    listener.onFailure(Error.PLAY_STORE_DOWNLOAD_FAILED);
                    return;
                }
                // Kept outside the try so that only opening the stream counts as a download
                // failure.
                listener.onComplete(response);
            }
        });
    }
}
