/*
 * Connects the license store to the remote service. activateKeycode decides from the stored state
 * whether a license check is needed; activate then runs the check through a client and hands the
 * response to LicenseResponse, which writes the store. The scan, device-info and header methods
 * each build a client for the stored keycode, and return null or false when no keycode is stored
 * or anything fails. initialize must run first, since every other method uses the context,
 * credentials and store it sets.
 */
package com.obdator.engine.common.license;

import android.content.Context;

import com.obdator.engine.common.CloudEngine;
import com.obdator.engine.common.CloudModels;
import com.obdator.engine.common.LicenseInfo;
import com.obdator.engine.common.LogUtil;
import com.obdator.engine.common.LmExceptions;

import java.util.Map;

public class LicenseManager extends CloudEngine {

    private Context appContext;
    private LicenseInfoStore licenseInfo;
    private String clientId;
    private String clientSecret;

    public LicenseManager() {
    }

    @Override
    protected void initialize(Context context, String clientId, String clientSecret) {
        this.appContext = context.getApplicationContext();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // The store is a singleton, so every manager shares one license state.
        this.licenseInfo = LicenseInfoStore.getInstance(context);
    }

    @Override
    protected void activateKeycode(String keycode, String oemParentKeycode, String host, long checkInterval)
            throws LmExceptions.WRLicenseManagerInvalidKeycode, LmExceptions.WRLicenseManagerLicenseCheckAuthFailure,
            LmExceptions.WRLicenseManagerNetworkError, LmExceptions.WRLicenseManagerUnexpectedError {

        // Dashes are stripped to match how LicenseInfoStore stores keycodes.
        if (keycode == null)
            keycode = "";
        else
            keycode = keycode.replace("-", "");

        String storedKeycode = licenseInfo.getKeycode();
        // When the keycode matches the stored one, the check is skipped if the interval is
        // Long.MAX_VALUE, which is how the recursive call below ends, or if the last update is
        // still within the interval.
        if (keycode.equalsIgnoreCase(storedKeycode)) {
            if (checkInterval == Long.MAX_VALUE || licenseInfo.isWithinCheckInterval(checkInterval))
                return;
        } else if (keycode.equalsIgnoreCase(licenseInfo.getOemParentKeycode())) {
            // Without a stored keycode, the parent keycode itself is checked
            if (storedKeycode != null) {
                // Parent keycode given while a keycode is already set: recheck the stored keycode
                if (licenseInfo.isWithinCheckInterval(checkInterval))
                    return;
                // The stored keycode, not the parent, is then checked again, and oemParentKeycode
                // is still sent with it.
                keycode = storedKeycode;
            }
        } else {
            // Setting new full keycode
            licenseInfo.clearOemParentKeycode();
        }

        // Once activate succeeds, the call below with Long.MAX_VALUE only confirms the new state.
        // For example, when the service returns a replacement keycode, the store holds it as the
        // keycode and the given keycode as the parent. The second call then takes the parent
        // branch, finds lastupdated within the maximum interval and returns.
        activate(keycode, oemParentKeycode, host);

        // Re-enter with the maximum check interval
        activateKeycode(keycode, null, null, Long.MAX_VALUE);
    }

    /**
     * autoConfigure and require are passed through unchanged; activate passes false for
     * autoConfigure, and the other calls pass true.
     */
    private StradaClient createClient(String keycode, boolean autoConfigure, boolean require)
            throws StradaClient.MissingKeycodeException, StradaClient.NoConnectionException {
        return StradaClient.getInstance(appContext, keycode, clientId, clientSecret, autoConfigure, require);
    }

    private void activate(String keycode, String oemParentKeycode, String host)
            throws LmExceptions.WRLicenseManagerInvalidKeycode, LmExceptions.WRLicenseManagerNetworkError,
            LmExceptions.WRLicenseManagerLicenseCheckAuthFailure, LmExceptions.WRLicenseManagerUnexpectedError {

        try {
            // The final catch (Exception) also wraps anything unmatched, including exceptions
            // thrown by applyTo, as an unexpected error.
            StradaClient client = createClient(keycode, false, false);
            StradaTypes.ResponseEnvelope response = client.checkLicense(oemParentKeycode, host);
            LicenseResponse resp = new LicenseResponse(response);
            resp.applyTo(keycode, licenseInfo);

        } catch (StradaClient.MissingKeycodeException e) {
            throw new LmExceptions.WRLicenseManagerInvalidKeycode(e);
        } catch (StradaClient.NoConnectionException e) {
            throw new LmExceptions.WRLicenseManagerNetworkNotConnected(e);
        } catch (StradaClient.CongestionException e) {
            throw new LmExceptions.WRLicenseManagerNetworkError(e);
        } catch (StradaClient.AuthException e) {
            throw new LmExceptions.WRLicenseManagerLicenseCheckAuthFailure(e);
        } catch (Exception e) {
            throw new LmExceptions.WRLicenseManagerUnexpectedError(e);
        }
    }

    @Override
    protected CloudModels.ScanResponse scanFiles(CloudModels.FileScanInfo[] fileScanList, boolean checkKeycode) {
        try {
            String keycode = licenseInfo.getKeycode();
            if (keycode != null && keycode.length() > 0) {
                StradaClient client = createClient(keycode, true, false);
                return client.scanApps(fileScanList, checkKeycode);
            }
        } catch (Exception e) {
            // handled below
        }

        // No license, or connection error. Return a null response
        return null;
    }

    @Override
    protected CloudModels.ScanResponse scanPackages(String[] packageNameList, boolean checkKeycode, String host) {
        try {
            String keycode = licenseInfo.getKeycode();
            if (keycode != null && keycode.length() > 0) {
                StradaClient client = createClient(keycode, true, false);
                return client.lookupApps(packageNameList, checkKeycode, host);
            }
        } catch (Exception e) {
            // handled below
        }

        // No license, or connection error. Return a null response
        return null;
    }

    @Override
    protected boolean isEnabled(String enabledModSst) {
        try {
            String keycode = licenseInfo.getKeycode();
            if (keycode != null && keycode.length() > 0) {
                StradaClient client = createClient(keycode, true, false);

                StradaTypes.ResultStatus result = client.sendDeviceInfo(enabledModSst);
                // Only status 0 counts as enabled. Any other status is logged with its message and
                // gives false.
                if (result.status==0) {
                    return true;
                }
                LogUtil.debug("Error from strada sending device info: "+result.message);
            }
        } catch (Exception e) {
            // handled below
        }
        return false;
    }

    @Override
    protected Map<String, String> getCloudInfo() {
        try {
            String keycode = licenseInfo.getKeycode();
            if (keycode != null && keycode.length() > 0) {
                StradaClient client = createClient(keycode, true, false);

                return client.drainHeaders();
            }
        } catch (Exception e) {
            // handled below
        }

        // No license, or connection error. Return a null response
        return null;
    }

    @Override
    protected LicenseInfo getLicenseState() {
        // Returns the live store itself, so callers see later updates.
        return licenseInfo;
    }
}
