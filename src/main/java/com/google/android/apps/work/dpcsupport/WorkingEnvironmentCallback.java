/*
 * Abstract callback that every DpcSupport request ends with, plus the enum of failure reasons
 * given to onFailure.
 */
package com.google.android.apps.work.dpcsupport;

/**
 * Told how a request to {@link DpcSupport} ended: {@link #onSuccess()} once the work is done, or
 * {@link #onFailure(Error)} with the reason it stopped.
 */
public abstract class WorkingEnvironmentCallback {

    /** Why a request failed. */
    public enum Error {
        PLAY_STORE_NOT_FOUND,
        PLAY_STORE_OUTDATED,
        /**
         * Reported by PlayStoreDownloader when opening the download stream throws an IOException.
         */
        PLAY_STORE_DOWNLOAD_FAILED,
        /**
         * Used both for an I/O failure while writing the install session and for a session that
         * finishes unsuccessfully.
         */
        PLAY_STORE_INSTALL_FAILED,
        PLAY_SERVICES_NOT_FOUND,
        PLAY_SERVICES_OUTDATED,
        /**
         * Reported by CheckinHelper when no completion broadcast arrives within ten minutes.
         */
        CHECKIN_TIMEOUT,
        PLAY_SERVICES_UPDATE_CONNECTION_FAILED,
        PLAY_SERVICES_UPDATE_FAILED_TO_START,
        PLAY_SERVICES_UPDATE_REMOTE_FAILURE,
        PLAY_SERVICES_SESSION_NOT_FOUND,
        PLAY_SERVICES_PACKAGE_UPDATE_FAILED,
        PLAY_SERVICES_UPDATE_TIMEOUT,
        FAILED_TO_REMOVE_ENROLLER_ACCOUNT,
        FAILED_TO_ENABLE_WORK_AUTHENTICATOR
    }

    public abstract void onSuccess();

    public abstract void onFailure(Error error);
}
