/*
 * Public wrapper over EngineManager: each initLicense call builds a new SDK-type manager for the
 * context and runs its initialize with the keycode and options, passing any licence exception
 * straight through.
 */
package com.obdator.engine.common;

import android.content.Context;

import java.util.EnumSet;

/**
 * Public licence entry of the engine SDK: a caller initialises the licence with its keycode and
 * the options it needs before any other SDK call.
 */
public final class EngineLicenseManager extends EngineManager {

    private EngineLicenseManager(Context context) {
        // ClientType.Sdk marks this caller as an SDK client for EngineManager.
        super(context, ClientType.Sdk);
    }

    /**
     * Activate the engine licence
     * @param context Application context
     * @param keycode Keycode of the licence
     * @param options Options wanted, null for {@link InitOptionsEnum#OPTIONS_DEFAULT}
     * @throws LmExceptions.WRLicenseManagerException when the licence is refused
     */
    public static void initLicense(Context context, String keycode, EnumSet<InitOptionsEnum> options)
            throws LmExceptions.WRLicenseManagerException {
        // A fresh instance is made per call; no manager object is kept here.
        new EngineLicenseManager(context).initialize(keycode, options);
    }

    /**
     * SDK callers have no partner identifier.
     */
    public static String getPartnerId() {
        return null;
    }
}
