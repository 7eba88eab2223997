/*
 * Gson data classes for the request and response JSON of the licence service; each field's wire
 * name is fixed by @SerializedName, so renaming a Java field does not change the protocol.
 */
package com.obdator.engine.common.license;

import com.google.gson.annotations.SerializedName;

/** Generic Strada protocol data types */
final class StradaTypes {

    public static class ClientInfo {
        @SerializedName("deviceId") public String deviceId;
        @SerializedName("guid") public String guid;
        @SerializedName("partnerId") public String partnerId;
        @SerializedName("loc") public String loc;
        @SerializedName("myversion") public String myVersion;
        @SerializedName("osversion") public String osVersion;
        @SerializedName("lang") public String lang;
        @SerializedName("kc") public String kc;

        public ClientInfo(String deviceId, String partnerId, String loc, String myVersion,
                          String osVersion, String lang, String kc) {
            this.deviceId = deviceId;
            // guid is sent with the same value as deviceId.
            this.guid = deviceId;
            this.partnerId = partnerId;
            this.loc = loc;
            this.myVersion = myVersion;
            this.osVersion = osVersion;
            this.lang = lang;
            this.kc = kc;
        }
    }

    public static class ModuleEntry {
        @SerializedName("name") public String name;
        @SerializedName("type") public String type;
    }

    public static class LicenseInfo {
        /**
         * Fields missing from a response keep Java defaults after Gson parsing: 0 for ints and
         * null for strings and arrays.
         */
        @SerializedName("daysleft") public int daysLeft;
        @SerializedName("replacekey") public String replaceKey;
        @SerializedName("module") public ModuleEntry[] modules;
    }

    public static class LicenseStatus {
        /**
         * readResponse accepts 0 or below and treats any positive code as a licence failure.
         */
        @SerializedName("code") public int code;
    }

    public static class ResultStatus {
        @SerializedName("status") public int status;
        @SerializedName("message") public String message;
    }

    public static class ResponseEnvelope {
        /**
         * Result and License are capitalized on the wire, unlike the other names in this file.
         */
        @SerializedName("Result") public ResultStatus result;
        @SerializedName("License") public LicenseInfo license;
    }
}
