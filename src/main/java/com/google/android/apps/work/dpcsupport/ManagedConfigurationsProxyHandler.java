package com.google.android.apps.work.dpcsupport;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

/**
 * Client interface for the Managed Config Proxy. DPCs should initialize this when creating an
 * {@link android.os.Messenger} that will receive messages from the Play Store.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class ManagedConfigurationsProxyHandler extends Handler {

    private static final String MANAGED_CONFIGURATIONS_PREFERENCE_FILE =
            "com.google.android.apps.work.dpcsupport.ManagedConfigurationsProxyHandler";
    private static final String MANAGED_CONFIGURATIONS_ADMIN_COMPONENT_KEY =
            "managed_configurations_admin_component";

    @VisibleForTesting
    static final String KEY_PACKAGE_NAME = "packageName";
    @VisibleForTesting
    static final String KEY_APPLICATION_RESTRICTIONS = "applicationRestrictions";

    private final Context context;

    ManagedConfigurationsProxyHandler(Context context) {
        this.context = context;
    }

    /**
     * Enables this handler and sets the {@code adminComponent} used to change the application
     * restrictions.
     *
     * @param context The context used to access the shared preferences.
     * @param adminComponent The {@link ComponentName} of the admin app (can be both Device Owner and
     *     Profile Owner).
     */
    static void enable(Context context, ComponentName adminComponent) {
        // Save the admin component to a file. We can use it when Messages are received.
        saveAdminComponent(context, adminComponent.flattenToString());
        Log.i("dpcsupport", "Enabled application restrictions proxy.");
    }

    /** Disables this handler. */
    static void disable(Context context) {
        // A null value removes the key, so getAdminComponent() returns null and handleMessage
        // ignores messages.
        saveAdminComponent(context, null);
        Log.i("dpcsupport", "Disabled application restrictions proxy.");
    }

    @Override
    public void handleMessage(Message message) {
        // Read on every message, so enable() and disable() take effect without recreating the
        // handler. A stored value that fails to unflatten also reads as disabled.
        ComponentName adminComponent = getAdminComponent();
        if (adminComponent == null) {
            Log.w("dpcsupport", "Application restrictions proxy is disabled.");
            return;
        }

        // Verify that the message came from the Play Store. Otherwise, a malicious app could set
        // arbitrary restrictions.
        if (isCallerPlayStore(message.sendingUid)) {
            // Messages from any other sender are dropped, leaving only the warning logged by
            // isCallerPlayStore.
            setApplicationRestrictions(adminComponent,
                    message.getData().getString(KEY_PACKAGE_NAME),
                    message.getData().getBundle(KEY_APPLICATION_RESTRICTIONS));
        }
    }

    private void setApplicationRestrictions(ComponentName adminComponent, String packageName,
            Bundle applicationRestrictions) {
        // A Play Store message lacking either key throws out of handleMessage on this handler's
        // thread.
        if (packageName == null) {
            throw new IllegalArgumentException("packageName cannot be null.");
        }
        if (applicationRestrictions == null) {
            throw new IllegalArgumentException("applicationRestrictions bundle cannot be null.");
        }
        DevicePolicyManager dpm =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.setApplicationRestrictions(adminComponent, packageName, applicationRestrictions);
        Log.d("dpcsupport", "Application restrictions set for package " + packageName);
    }

    /**
     * Returns true if caller's uid matches Play Store uid and signature matches that of Play Store.
     */
    private boolean isCallerPlayStore(int uid) {
        PackageManager pm = context.getPackageManager();
        // getNameForUid may return null for an unknown uid, and equals() then just fails. Both the
        // package name and a signature must match.
        String packageName = pm.getNameForUid(uid);
        if ("com.android.vending".equals(packageName)) {
            Signature[] signatures;
            try {
                signatures = pm.getPackageInfo("com.android.vending", PackageManager.GET_SIGNATURES)
                        .signatures;
            } catch (NameNotFoundException e) {
                // The uid already resolved to this package name, so a missing package here throws
                // instead of rejecting the caller.
                throw new IllegalStateException("Play Store signature not found.");
            }
            // Any one signature matching either key is enough.
            for (Signature signature : signatures) {
                if (signature.equals(Constants.PLAY_STORE_RELEASE_KEY)
                        || signature.equals(Constants.PLAY_STORE_DEBUG_KEY)) {
                    return true;
                }
            }
            Log.w("dpcsupport", "Play Store signature doesn't match.");
        } else {
            Log.w("dpcsupport", "Proxy caller " + packageName + " is not Play Store.");
        }
        return false;
    }

    private ComponentName getAdminComponent() {
        String adminComponentString = context.getSharedPreferences(
                MANAGED_CONFIGURATIONS_PREFERENCE_FILE, Context.MODE_PRIVATE).getString(
                        MANAGED_CONFIGURATIONS_ADMIN_COMPONENT_KEY, null);
        return (adminComponentString != null)
                ? ComponentName.unflattenFromString(adminComponentString)
                : null;
    }

    private static void saveAdminComponent(Context context, String component) {
        // commit() writes synchronously, so the new state is stored before enable() or disable()
        // returns.
        context.getSharedPreferences(MANAGED_CONFIGURATIONS_PREFERENCE_FILE, Context.MODE_PRIVATE)
                .edit()
                .putString(MANAGED_CONFIGURATIONS_ADMIN_COMPONENT_KEY, component)
                .commit();
    }
}
