package com.obdator.engine.common.license;

import com.google.b.a.c;

/** Generic Strada protocol data types */
final class StradaTypes {

    /**
     * Identity sent with every request. getInstance supplies kc as the keycode without dashes.
     */
    public static class ClientInfo {
        @c(a = "deviceId") public String deviceId;
        @c(a = "guid") public String guid;
        @c(a = "partnerId") public String partnerId;
        @c(a = "loc") public String loc;
        @c(a = "myversion") public String myVersion;
        @c(a = "osversion") public String osVersion;
        @c(a = "lang") public String lang;
        @c(a = "kc") public String kc;

        public ClientInfo(String deviceId, String partnerId, String loc, String myVersion,
                          String osVersion, String lang, String kc) {
            this.deviceId = deviceId;
            // guid always repeats deviceId.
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
        @c(a = "name") public String name;
        @c(a = "type") public String type;
    }

    public static class LicenseInfo {
        @c(a = "daysleft") public int daysLeft;
        @c(a = "replacekey") public String replaceKey;
        @c(a = "module") public ModuleEntry[] modules;
    }

    /**
     * StradaClient.readResponse rejects any code above 0.
     */
    public static class LicenseStatus {
        @c(a = "code") public int code;
    }

    public static class ResultStatus {
        @c(a = "status") public int status;
        @c(a = "message") public String message;
    }

    /**
     * Response to checkLicense. Result holds the status and message, and License holds days left,
     * replacement key and modules.
     */
    public static class ResponseEnvelope {
        @c(a = "Result") public ResultStatus result;
        @c(a = "License") public LicenseInfo license;
    }
}
