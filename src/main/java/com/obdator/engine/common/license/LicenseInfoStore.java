/*
 * Keeps the license state as one JSON object in memory and mirrors it, AES-encrypted and
 * Base64-encoded, into a single preference entry. The object is read once, when the singleton is
 * first created. storeLicense builds a new record from a license-check result and derives the
 * license type from the module list; mergeLicenseInfo then copies that record's fields into the
 * held object and writes the whole object back. The query methods read the held object under the
 * same lock that guards merges, and fall back to null, false or Free when a field is missing.
 */
package com.obdator.engine.common.license;

import android.content.Context;

import com.obdator.engine.common.InitOptionsEnum;
import com.obdator.engine.common.LicenseInfo;
import com.obdator.engine.common.LogUtil;
import com.obdator.engine.common.PreferenceStore;

import java.util.Date;
import java.util.EnumSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LicenseInfoStore extends LicenseInfo {

    private final static String PREF_LICENSE_INFO                  = "PREF_LICENSE_INFO";
    /**
     * The shared singleton is created lazily by getInstance and then reused, so contexts passed in
     * by later callers are ignored.
     */
    private static LicenseInfoStore instance = null;

    private Context appContext = null;
    /**
     * Guards licenseJson both for readers and for mergeLicenseInfo, which mutates and persists
     * under it.
     */
    private final Object lock = new Object();
    /**
     * Never null after construction, because an empty object replaces stored data that is absent
     * or unreadable.
     */
    private JSONObject licenseJson = null;

    public static LicenseInfoStore getInstance(Context context) {

        if (instance == null) {
            instance = new LicenseInfoStore(context);
        }

        return instance;
    }

    private LicenseInfoStore(Context context) {
        // The application context is held rather than the caller's context, so the static instance
        // does not keep a short-lived component alive.
        this.appContext = context.getApplicationContext();
        this.licenseJson = loadLicenseInfo();

        // Null means either that no entry is stored or that the entry failed to decrypt or parse.
        // In both cases the store starts from an empty license.
        if (this.licenseJson == null) {
            LogUtil.warn("Could not load license info. Resetting license info...");
            this.licenseJson = new JSONObject();
        }
    }

    private void saveLicenseInfo(String prefName) {
        try {
            String jsonString = licenseJson.toString();
            // The same key string must be used here and in readLicenseInfo, or stored data cannot
            // be read back.
            String encryptionKey = "YOUR_ENCRYPTION_KEY";
            String encryptedValue = AesCrypto.encrypt(encryptionKey, jsonString);
            // Any failure, including the RuntimeException from AesCrypto.encrypt, is logged and
            // swallowed. The in-memory object is then left ahead of what is stored.
            PreferenceStore.setString(appContext, prefName, encryptedValue);
        } catch (Exception e) {
            LogUtil.error("saveTo() failed due to Exception ", e);
        }
    }

    private void persist() {
        saveLicenseInfo(PREF_LICENSE_INFO);
    }

    private JSONObject loadLicenseInfo() {
        return readLicenseInfo(PREF_LICENSE_INFO, false);
    }

    private JSONObject readLicenseInfo(String prefName, boolean clear) {
        // An absent entry reads as the empty string, which skips decryption below.
        String jsonString = PreferenceStore.getString(appContext, prefName, "");

        // With clear set, the entry is removed before parsing, so it is gone even if it fails to
        // decrypt. loadLicenseInfo always passes false.
        if (clear)
            PreferenceStore.remove(appContext, prefName);

        JSONObject jsonObj = null;
        if (jsonString.length() > 0) {
            try {
                String encryptionKey = "YOUR_ENCRYPTION_KEY";
                // Any failure while decrypting or parsing lands in the catch below and leaves
                // jsonObj null.
                String decryptedValue = AesCrypto.decrypt(encryptionKey, jsonString);
                jsonObj = new JSONObject(decryptedValue);
            } catch (Exception e) {
                LogUtil.error("Error reading license info", e);
            }
        } else {
            LogUtil.debug("License info not set");
        }

        return jsonObj;
    }

    /**
     * Reports active on the first module named sdk, or named mobile with type sdk. A missing array
     * or a malformed entry gives false.
     */
    @Override
    protected boolean isActive() {
        try {
            synchronized (lock) {
                JSONArray modules = this.licenseJson.optJSONArray("modules");
                if (modules != null) {
                    for (int i = 0; i < modules.length(); i++) {
                        String modName = modules.getJSONObject(i).optString("name");
                        if ("sdk".equals(modName))
                            return true;
                        else if ("mobile".equals(modName) && "sdk".equals(modules.getJSONObject(i).optString("type")))
                            return true;
                    }
                }
            }
        } catch (Exception e) {
            // Do nothing
        }

        return false;
    }

    @Override
    protected LicenseInfo.LicenseType getLicenseType() {
        synchronized (lock) {
            LicenseType lt = LicenseType.Free;

            // A stored disabled flag overrides the stored type.
            if (this.licenseJson.optBoolean("disabled", false)) {
                lt = LicenseType.Disabled;
            } else {
                // retrieve original type from license check, and use that
                try {
                    // getString turns the stored value into text, whether it is the enum object
                    // put by storeLicense or the string read back from preferences. valueOf
                    // succeeds only if that text is a constant's name; otherwise the type is Free.
                    String type = this.licenseJson.getString("origType");
                    lt = LicenseType.valueOf(type);
                } catch (Exception e) {
                    lt = LicenseType.Free;
                }
            }

            return lt;
        }
    }

    /**
     * This method is used by the license manager to store the license info
     * it receives back from a Strada call
     *
     * @param keycode   this is the keycode that's used for all further requests
     * @param oemParentKeycode  this is an optional OEM parent keycode
     * @param modules   the modules to store in the license
     * @param newExpiration  the new expiration value
     * @param lastLicenseCheck  the date of the license check
     * @param disabled whether or not the key has been disabled
     *
     * @throws JSONException
     */
    void storeLicense(String keycode, String oemParentKeycode, JSONArray modules, long newExpiration,
                   long lastLicenseCheck, boolean disabled)
            throws JSONException {

        JSONObject newLic = new JSONObject();

        // An empty parent keycode is treated like null and not stored. Dashes are stripped from
        // both keycodes so they match LicenseManager, which strips dashes before comparing.
        if (oemParentKeycode != null && !oemParentKeycode.equals("")) {
            newLic.put("oem_parent_keycode", oemParentKeycode.replace("-", ""));
        }
        newLic.put("keycode", keycode.replace("-", ""));

        // When modules is null the key is not added, so the merge keeps any previously stored
        // modules.
        if (modules != null)
            newLic.put("modules", modules);

        newLic.put("expiration", newExpiration);
        newLic.put("lastLicenseCheck", lastLicenseCheck);

        if (disabled)
            LogUtil.error("License is in 'Disabled' state");

        newLic.put("disabled", disabled);

        LicenseType origType = determineLicenseType(modules);
        newLic.put("origType", origType);

        //
        // Log number of days left (debug logging only)
        //
        int daysLeft = 0;
        // Example: an expiration 36 hours ahead gives 1 whole day by integer division, plus 1, so
        // 2 days left. A past expiration, or 0, leaves daysLeft at 0.
        if (newExpiration > 0) {
            Date today = new Date();
            if(today.getTime()>newExpiration){
                daysLeft = 0;
            } else {
                daysLeft = (int)((newExpiration - today.getTime()) / (1000*60*60*24)) + 1;
            }
        }
        String daysLeftMsg = String.format("Expiration is set to: %1$tD %1$tr", new Date(newExpiration)) + " days left: " + daysLeft;
        LogUtil.debug(daysLeftMsg);

        // isWithinCheckInterval measures from lastupdated, not from lastLicenseCheck.
        newLic.put("lastupdated", new Date().getTime());
        mergeLicenseInfo(newLic);
    }

    /**
     * Module names and types are compared ignoring case. sync and pwmgmt are only remembered,
     * while a mobile entry sets the type. free or trial stop the loop at once, but paid does not,
     * so a later mobile entry can still change the type. Paid with both sync and pwmgmt seen
     * becomes Complete. For example, [sync, mobile paid, pwmgmt] gives Complete, and [mobile paid,
     * mobile trial] gives Trial. An entry missing name, or a mobile entry missing type, throws,
     * which gives Free.
     */
    private LicenseType determineLicenseType(JSONArray modules) {
        int i = 0;
        int hasPwmgmt = 0;
        int hasSync = 0;

        LicenseType licType = LicenseType.Free; // default to Free

        if (modules == null) {
            LogUtil.info("NOTE: modules is set to null -- missing or old style license?");
        } else {
            try {
                for (i=0; i<modules.length(); i++) {
                    if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("sync")) {
                        hasSync = 1;
                    } else if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("pwmgmt")) {
                        hasPwmgmt = 1;
                    } else if (modules.getJSONObject(i).getString("name").equalsIgnoreCase("mobile")) {
                        if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("paid")) {
                            licType = LicenseType.Paid;
                        } else if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("free")) {
                            licType = LicenseType.Free;
                            break;
                        } else if (modules.getJSONObject(i).getString("type").equalsIgnoreCase("trial")) {
                            licType = LicenseType.Trial;
                            break;
                        }
                    }
                }
                if (licType == LicenseType.Paid && hasSync != 0 && hasPwmgmt != 0) {
                    licType = LicenseType.Complete;
                }
            } catch (JSONException e) {
                // Error determining license type!
                LogUtil.error("JSONException processing license check response: " + modules.toString(), e);
                licType = LicenseType.Free;
            }
            LogUtil.verbose("License type based on modules: " + licType.toString());
        }
        return licType;
    }

    /**
     * Determines whether the last license auth is within the requested check interval.
     * @param checkInterval
     * @return false if the lastLicenseCheck is outside the checkInterval, true otherwise
     */
    boolean isWithinCheckInterval(long checkInterval) {
        try {
            synchronized (lock) {
                // A store without lastupdated, such as a freshly reset one, reports false.
                // Example: with an interval of 3600000 and the last update 10 minutes ago, 3600000
                // > 600000, so the result is true.
                long lastLicenseCheck = this.licenseJson.getLong("lastupdated");
                long currentTime = new Date().getTime();
                return checkInterval > (currentTime - lastLicenseCheck);
            }
        } catch (JSONException e) {
            return false;
        }
    }

    String getOemParentKeycode() {
        try {
            synchronized (lock) {
                // getString throws when the key is absent, so null means no parent keycode is
                // stored.
                return this.licenseJson.getString("oem_parent_keycode");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        return null;
    }

    void clearOemParentKeycode() {
        synchronized (lock) {
            // Only memory changes here; the removal reaches preferences with the next persist.
            this.licenseJson.remove("oem_parent_keycode");
        }
    }

    /**
     * This method merges new license information into the current
     * license info and saves it.
     *
     */
    private void mergeLicenseInfo(JSONObject newLicenseInfo) throws JSONException {
        // Keys present in newLicenseInfo overwrite the held values, and keys absent from it keep
        // their old values. The whole object is then persisted while the lock is still held, so
        // merges cannot interleave.
        if (newLicenseInfo == null)
            return;

        synchronized (lock) {
            JSONArray names = newLicenseInfo.names();
            if (names != null) {
                for (int i = 0; i < names.length(); i++) {
                    String propName = names.getString(i);
                    if (newLicenseInfo.opt(propName) == null)
                        this.licenseJson.remove(propName);
                    else
                        this.licenseJson.put(propName, newLicenseInfo.get(propName));
                }
            }
            persist();
        }
    }

    @Override
    protected String getKeycode(){
        try {
            synchronized (lock) {
                return this.licenseJson.getString("keycode");
            }
        } catch (JSONException e) {
            // Do nothing
        }
        return null;
    }

    @Override
    protected boolean isOptionAllowed(EnumSet<InitOptionsEnum> options) {
        // Every option set is accepted, whatever the license state.
        return true;
    }

    @Override
    protected boolean isDisabled() {
        return getLicenseType() == LicenseType.Disabled;
    }

    @Override
    protected boolean isValid() {
        String keycode = getKeycode();
        // A keycode equal to the stored parent keycode, ignoring case, does not count as valid.
        boolean validKeycode = (keycode != null && keycode.length() > 0 && !keycode.equalsIgnoreCase(getOemParentKeycode()));
        return validKeycode && getLicenseType() != LicenseType.Disabled;
    }
}
