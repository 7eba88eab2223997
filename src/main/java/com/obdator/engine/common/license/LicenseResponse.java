/*
 * Reduces a license-check response to a status code, a message, a replacement keycode, an
 * expiration time and a JSON module list. applyTo then writes the result into the license store,
 * or throws an exception chosen by the status code.
 */
package com.obdator.engine.common.license;

import com.obdator.engine.common.LogUtil;
import com.obdator.engine.common.LmExceptions;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to process a Strada license response
 */
final class LicenseResponse {
    /**
     * Holds the replacement keycode from the response, or empty when none was sent.
     */
    private String keycode = "";
    private int responseCode = 0;
    private JSONArray modules = null;
    private long expiration = 0;
    private String responseMessage = "";

    public LicenseResponse(StradaTypes.ResponseEnvelope response) {
        // Status 0 is rewritten to the message OK, so isOk passes for it.
        if(response.result.status==0){
            this.responseMessage="OK";
            this.responseCode=0;
        } else {
            this.responseMessage=response.result.message;
            this.responseCode=response.result.status;
        }

        if(response.license!=null) {
            // When the response has no license part, keycode stays empty, expiration stays 0 and
            // modules stays null, so a stored record keeps its previous modules.
            keycode = nullToEmpty(response.license.replaceKey);
            expiration = toExpirationTime(response.license.daysLeft);

            modules = new JSONArray();
            if (response.license.modules != null) {
                for (StradaTypes.ModuleEntry module : Arrays.asList(response.license.modules)) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("name", module.name);
                        obj.put("type", module.type);
                        // A module whose fields fail to serialize is skipped silently.
                        modules.put(obj);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    private String getErrorMessage(){
        return responseMessage;
    }

    private boolean isOk(){
        // A non-zero status also passes when the server message reads ok or 1, and the store is
        // then updated despite the code.
        return responseMessage.equalsIgnoreCase("ok") || responseMessage.equals("1");
    }

    private String getKeycode() {
        return keycode;
    }

    private int getResponseCode(){
        return responseCode;
    }

    private JSONArray getModules(){
        return modules;
    }


    /**
     * Converts a number of days from now into an expiration time, or 0
     */
    private long toExpirationTime(long daysFromNow){
        if(daysFromNow>0){
            // Example: 30 days gives now plus 2,592,000,000 ms. The arithmetic is done in long
            // because daysFromNow is long.
            return new Date().getTime() + daysFromNow*1000*60*60*24;
        }
        return 0;
    }

    private long getExpiration() {
        // When a replacement keycode was sent, an expiration already past, including 0, becomes
        // one year from now. The field itself is updated, so later calls return the same value.
        if(new Date().getTime() >= expiration && keycode.length()>0) {
            LogUtil.debug("A case of 'replacekey' -- adjusting expiration value...");
            // need to update expiration value -- default to 1 year from
            // current date
            expiration = toExpirationTime(365);
        }

        return expiration;
    }

    private String nullToEmpty(String value){
        return value==null ? "" : value;
    }


    /**
     * Applies license response to the license info store
     *
     */
    public void applyTo(String fullKeycode, LicenseInfoStore licenseManager)
            throws LmExceptions.WRLicenseManagerLicenseCheckResultFailure, LmExceptions.WRLicenseManagerInvalidKeycode,
            LmExceptions.WRLicenseManagerDisabledKeycode, LmExceptions.WRLicenseManagerUnexpectedError{

        String keycode = null;
        String oemParentKeycode = null;

        // With a replacement keycode, it becomes the stored keycode and the checked keycode is
        // kept as the parent. Otherwise the checked keycode is stored as is with a null parent,
        // which storeLicense does not write, so any earlier parent is kept.
        if (isOk()) {
            if(getKeycode().equals("")){
                keycode = fullKeycode;
            }else {
                keycode = getKeycode();
                oemParentKeycode = fullKeycode;
            }
            try {
                licenseManager.storeLicense(keycode, oemParentKeycode, getModules(), getExpiration(), new Date().getTime(), false);
            } catch (JSONException e) {
                LogUtil.error("Exception processing license check response", e);
                throw new LmExceptions.WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
            }
            return;
        }

        // Check for invalid keycode, invalid type
        String errMsg = "Response code: " + getResponseCode() + " [" + getErrorMessage() + "]";
        LogUtil.warn("License check returned error: " + errMsg);

        // Codes 1, 40, 41 and 42 mean an invalid keycode and leave the store untouched. Code 3
        // records a disabled license before throwing. Any other code is mapped to a failure type
        // by fromCode.
        switch (getResponseCode()) {
            case 1:
            case 40:
            case 41:
            case 42:
                throw new LmExceptions.WRLicenseManagerInvalidKeycode("License check failed due to invalid keycode.  " + errMsg);

            case 3:
                // Set license type to disabled!
                try {
                    // The disabled flag makes getLicenseType return Disabled until a later
                    // successful check stores disabled as false.
                    licenseManager.storeLicense(fullKeycode, null, getModules(), getExpiration(), new Date().getTime(), true);
                } catch (JSONException e) {
                    LogUtil.error("Exception processing license check response", e);
                    throw new LmExceptions.WRLicenseManagerUnexpectedError(e.getLocalizedMessage());
                }
                throw new LmExceptions.WRLicenseManagerDisabledKeycode("License check failed due to disabled keycode.  " + errMsg);

            default:
                // Unknown error from license check api!
                throw new LmExceptions.WRLicenseManagerLicenseCheckResultFailure("License check returned error.  " + errMsg,
                        LmExceptions.WRLicenseManagerException.FailureType.fromCode(getResponseCode()));
        }
    }
}
