/*
 * Removes every account of type com.google from the device, one at a time, and reports whether all
 * removals succeeded. Each removal waits on its future before the next one starts.
 */
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

/**
 * Removes the Google accounts that were added to set the device up (the enroller's), so that
 * only the work account is left.
 */
class EnrollerAccountRemover {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final AccountManager accountManager;

    EnrollerAccountRemover(Context context) {
        accountManager = AccountManager.get(context);
    }

    /** Returns false as soon as an account could not be removed. */
    boolean removeEnrollerAccounts() {
        // An empty account list skips the loop and returns true.
        for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            try {
                // getResult blocks until the account manager answers, so this must not run on the
                // main thread. A false result or any exception stops the loop: accounts already
                // removed stay gone and later ones are left untouched.
                if (!accountManager.removeAccount(account, null, null, null).getResult()
                        .getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    return false;
                }
            } catch (Exception e) {
                Log.e("dpcsupport", "Failed to remove an enroller account.", e);
                return false;
            }
        }
        return true;
    }
}
