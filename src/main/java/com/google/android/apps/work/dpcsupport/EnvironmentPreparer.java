package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.WorkingEnvironmentCallback.Error;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.InputStream;
import java.util.concurrent.ScheduledExecutorService;

/**
 * This class is responsible for ensuring the environment on the devices is ready. It performs the
 * following steps and calls {@link WorkingEnvironmentCallback#onSuccess()} when the device is
 * ready:
 *
 * <ol>
 *   <li>Ensure Play Store is up-to-date by comparing {@link #PLAY_STORE_MIN_VERSION} with the
 *   app's version information found on device. Downloads and installs it if needed and the DPC
 *   is the Device Owner.</li>
 *   <li>Ensure Play Services is up-to-date by comparing {@link #PLAY_SERVICES_MIN_VERSION} with the
 *   app's version information found on device. Updates the app if needed.</li>
 *   <li>If {@code supportWorkAccount} is true, removes the enroller Google accounts and enables
 *   the work account authenticator.</li>
 * </ol>
 * The DPC must be a Device Owner, Profile Owner, or Device Admin.
 */
class EnvironmentPreparer {

    /**
     * Compared with the Play Store's installed versionCode. Anything lower leads to a download and
     * install for a Device Owner, or to PLAY_STORE_OUTDATED for any other admin.
     */
    static final int PLAY_STORE_MIN_VERSION = 80681800;
    /**
     * This is one of two lower bounds for Play Services. checkPlayServicesVersion also requires
     * the client library's own version code.
     */
    static final int PLAY_SERVICES_MIN_VERSION = 9256000;

    private final Context context;
    private final ComponentName admin;
    private final ScheduledExecutorService scheduler;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;
    private final boolean supportWorkAccount;

    private WorkingEnvironmentCallback workingEnvironmentCallback;

    private Handler callbackHandler;
    private boolean contactsWasHidden;

    /**
     * supportWorkAccount decides whether enroller accounts are removed and the work authenticator
     * is enabled once Play Services is ready.
     */
    EnvironmentPreparer(
            Context context,
            ComponentName admin,
            ScheduledExecutorService scheduler,
            boolean supportWorkAccount) {
        this.context = context;
        this.admin = admin;
        this.scheduler = scheduler;
        this.devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
        this.supportWorkAccount = supportWorkAccount;
    }

    @WorkerThread
    void prepareEnvironment(
            WorkingEnvironmentCallback workingEnvironmentCallback, Handler callbackHandler) {
        this.workingEnvironmentCallback = workingEnvironmentCallback;
        this.callbackHandler = callbackHandler;
        // The admin check runs before the contacts step, so a rejected caller leaves contacts
        // untouched.
        if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()
                && !devicePolicyManagerHelper.isDeviceAdmin()) {
            throw new IllegalStateException("Must be Device Owner, Profile Owner, or Device Admin to"
                    + " use  this API.");
        }

        // Contacts stays hidden for the whole preparation. success() and fail() both unhide it, so
        // every step must end through one of them.
        if (shouldHideContacts()) {
            contactsWasHidden = true;
            devicePolicyManagerHelper.hideContacts(admin);
        }
        // Trigger update process.
        checkPlayStoreVersion();
    }

    /** Calls the {@link WorkingEnvironmentCallback}'s success method on the callback handler. */
    private void success() {
        // Unhidden before the post, so contacts is visible again by the time onSuccess runs.
        if (contactsWasHidden) {
            devicePolicyManagerHelper.unHideContacts(admin);
        }
        // The callback runs on the caller's handler thread, not on the worker or scheduler thread
        // that reached this point.
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                workingEnvironmentCallback.onSuccess();
            }
        });
    }

    /**
     * Calls the {@link WorkingEnvironmentCallback}'s failure method on the callback handler.
     *
     * @param error The reason for the failure.
     */
    private void fail(final Error error) {
        if (contactsWasHidden) {
            devicePolicyManagerHelper.unHideContacts(admin);
        }
        callbackHandler.post(new Runnable() {
            @Override
            public void run() {
                workingEnvironmentCallback.onFailure(error);
            }
        });
    }

    /**
     * This is step one. If the Play Store is missing, preparation ends with PLAY_STORE_NOT_FOUND
     * before Play Services is looked at.
     */
    private void checkPlayStoreVersion() {
        Log.i("dpcsupport", "Ensuring Play Store has required version.");
        int playStoreVersion;
        try {
            playStoreVersion =
                    context.getPackageManager().getPackageInfo("com.android.vending", 0)
                    .versionCode;
        } catch (NameNotFoundException e) {
            Log.e("dpcsupport", "Play store not found.", e);
            // Play store is not found. The DPC will need to redirect the user to install the Play
            // Store.
            fail(Error.PLAY_STORE_NOT_FOUND);
            return;
        }
        // Only a Device Owner may install the downloaded Play Store. Any other admin gets
        // PLAY_STORE_OUTDATED, and Play Services is never checked.
        if (playStoreVersion < PLAY_STORE_MIN_VERSION) {
            if (!devicePolicyManagerHelper.isDeviceOwner()) {
                // Can't install the play store if we aren't the Device Owner.
                fail(Error.PLAY_STORE_OUTDATED);
                return;
            }
            // Play Services is checked only after the install reports success. Download or install
            // errors go straight to fail().
            downloadPlayStore();
        } else {
            Log.i("dpcsupport", "Play Store is already up to date.");
            checkPlayServicesVersion();
        }
    }

    private void downloadPlayStore() {
        Log.i("dpcsupport", "Downloading Play Store.");
        new PlayStoreDownloader(context, scheduler)
                .downloadPlayStore(
                        new PlayStoreDownloader.DownloadCompleteListener() {
                            @Override
                            public void onComplete(InputStream response) {
                                Log.i("dpcsupport", "Play Store download complete.");
                                installPlayStore(response);
                            }

                            @Override
                            public void onFailure(Error error) {
                                fail(error);
                            }
                        });
    }

    private void installPlayStore(InputStream input) {
        Log.i("dpcsupport", "Installing Play Store.");
        new PlayStoreInstaller(context, admin, scheduler)
                .installPlayStore(
                        input,
                        new WorkingEnvironmentCallback() {
                            @Override
                            public void onSuccess() {
                                Log.i("dpcsupport", "Play Store installation complete.");
                                checkPlayServicesVersion();
                            }

                            @Override
                            public void onFailure(Error error) {
                                fail(error);
                            }
                });
    }

    private void checkPlayServicesVersion() {
        Log.i("dpcsupport", "Ensuring Play Services has required version.");
        int playServicesVersion;
        try {
            playServicesVersion =
                    context.getPackageManager()
                            .getPackageInfo("com.google.android.gms", 0)
                            .versionCode;
        } catch (NameNotFoundException e) {
            Log.e("dpcsupport", "Play services not found.", e);
            // Play services is not found. The DPC will need to redirect the user to install Play
            // services.
            fail(Error.PLAY_SERVICES_NOT_FOUND);
            return;
        }
        // Both floors apply, so the higher one decides. If the library version code is above
        // 9256000, a version that passes PLAY_SERVICES_MIN_VERSION still triggers an update.
        if (playServicesVersion < PLAY_SERVICES_MIN_VERSION
                || playServicesVersion < GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) {
            Log.i("dpcsupport", "Need to update play services as version " + playServicesVersion
                    + " is less that minimum required version " + PLAY_SERVICES_MIN_VERSION + ".");
            // Unlike the Play Store step, a Profile Owner may also update Play Services. A plain
            // Device Admin gets PLAY_SERVICES_OUTDATED.
            if (!devicePolicyManagerHelper.isDeviceOrProfileOwner()) {
                // Ask the user to upgrade the play services
                fail(Error.PLAY_SERVICES_OUTDATED);
            } else {
                updatePlayServices();
            }
        } else {
            Log.i("dpcsupport", "Play Services already has required version.");
            if (supportWorkAccount) {
                removeEnrollerAccounts();
            } else {
                success();
            }
        }
    }

    private void updatePlayServices() {
        // Ends the same way as the up-to-date branch of checkPlayServicesVersion. Keep both
        // branches in step.
        final WorkingEnvironmentCallback updateCompleteCallback = new WorkingEnvironmentCallback() {
            @Override
            public void onSuccess() {
                if (supportWorkAccount) {
                    removeEnrollerAccounts();
                } else {
                    success();
                }
            }

            @Override
            public void onFailure(Error error) {
                fail(error);
            }
        };

        // Ensure checkin completes. The updateCompleteCallback will be called when Play Services
        // has been updated and is ready to enable support of Work accounts.
        new CheckinHelper(context, scheduler).ensureCheckinComplete(
                new WorkingEnvironmentCallback() {
                    @Override
                    public void onSuccess() {
                        Log.i("dpcsupport", "Updating Play Services.");
                        new PlayServicesUpdater(context, scheduler).updatePlayServices(
                                updateCompleteCallback);
                    }

                    @Override
                    public void onFailure(Error error) {
                        fail(error);
                    }
                });
    }

    private void removeEnrollerAccounts() {
        if (!devicePolicyManagerHelper.isDeviceOwner()) {
            // We can't remove enroller accounts. We hope it has already been removed or is not
            // present in the first place.
            enableWorkAccountAuthenticator();
            return;
        }
        Log.i("dpcsupport", "Removing enroller accounts.");
        // A false result ends preparation with FAILED_TO_REMOVE_ENROLLER_ACCOUNT, and the
        // authenticator is then not enabled.
        if (new EnrollerAccountRemover(context).removeEnrollerAccounts()) {
            enableWorkAccountAuthenticator();
        } else {
            fail(Error.FAILED_TO_REMOVE_ENROLLER_ACCOUNT);
        }
    }

    private void enableWorkAccountAuthenticator() {
        Error enablerError = new WorkAccountAuthenticatorEnabler(context).enableWorkAuthenticator();
        // A null error means the authenticator was enabled.
        if (enablerError == null) {
            success();
        } else {
            fail(enablerError);
        }
    }

    /**
     * Checks whether Contacts should be hidden or not.
     *
     * @return {@code true} if this app is the Device Owner and the Contacts app is installed.
     */
    private boolean shouldHideContacts() {
        // Contacts is hidden only for a Device Owner. Profile Owners and Device Admins never hide
        // it, so success() and fail() have nothing to undo for them.
        if (devicePolicyManagerHelper.isDeviceOwner()) {
            // Only manage contacts if the Contacts app is installed.
            try {
                // Only whether the lookup succeeds matters. The returned package info is not used.
                context.getPackageManager().getPackageInfo("com.google.android.contacts",
                        PackageManager.MATCH_UNINSTALLED_PACKAGES);
                return true;
            } catch (NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }
}
