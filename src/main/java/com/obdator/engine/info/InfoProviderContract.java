package com.obdator.engine.info;

import android.net.Uri;

/**
 * URIs of the device information that {@link InfoProvider} answers.
 */
public final class InfoProviderContract {

    public static final String AUTHORITY = "com.obdator.engine.info";

    private InfoProviderContract() {
    }

    public static final class DeviceInfo {
        /**
         * Private, so callers only use the per-section URIs.
         */
        private static final Uri BASE = Uri.parse("content://" + AUTHORITY + "/deviceinfo");

        public static final class Accounts {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "accounts");
        }

        /**
         * Shares its name with android.os.Build, which InfoProvider uses for the values, so this
         * one is always written fully qualified there.
         */
        public static final class Build {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "build");
        }

        public static final class Os {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "os");
        }

        public static final class Telephony {
            public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE, "telephony");
        }
    }
}
