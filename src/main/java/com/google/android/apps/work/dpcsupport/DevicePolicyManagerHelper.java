/*
 * Wraps the DevicePolicyManager for this app's own package. It tells whether the app is device
 * owner, profile owner or any active admin, and it sets the hidden state of the Contacts package
 * through a given admin component. Every check uses context.getPackageName(), so each answer is
 * about the calling app only.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/** Answers which kind of admin this app is, and hides or shows the Contacts app. */
class DevicePolicyManagerHelper {

    private static final String CONTACTS_PACKAGE = "com.google.android.contacts";

    private final Context context;
    private final DevicePolicyManager devicePolicyManager;

    DevicePolicyManagerHelper(Context context) {
        this.context = context;
        // Fetched once in the constructor; every method below uses this instance.
        this.devicePolicyManager =
                (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    boolean isDeviceOwner() {
        return devicePolicyManager.isDeviceOwnerApp(context.getPackageName());
    }

    boolean isDeviceOrProfileOwner() {
        // Short-circuits, so the profile-owner query runs only when the app is not device owner.
        return isDeviceOwner() || devicePolicyManager.isProfileOwnerApp(context.getPackageName());
    }

    /** True if any active admin belongs to this app. */
    boolean isDeviceAdmin() {
        // getActiveAdmins returns null rather than an empty list when no admin is active, hence
        // the null check. An app with several admin components matches on the first one.
        List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (context.getPackageName().equals(admin.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    void hideContacts(ComponentName admin) {
        // Hiding keeps the package installed. unHideContacts reverses it with the same call and
        // false.
        devicePolicyManager.setApplicationHidden(admin, CONTACTS_PACKAGE, true);
    }

    void unHideContacts(ComponentName admin) {
        devicePolicyManager.setApplicationHidden(admin, CONTACTS_PACKAGE, false);
    }
}
