// Stand-in for the NetMotion mobility client SDK's ManagedProfile: a client profile built with its
// Builder, which requires a name and a server.
package com.nmwco.mobility.client.sdk.profile;

import java.util.UUID;

public final class ManagedProfile {
    private final Builder values;
    private final UUID uuid = UUID.randomUUID();

    private ManagedProfile(Builder values) {
        this.values = values;
    }

    public String getProfileName() {
        return values.name;
    }

    public String getServerAddress() {
        return values.server;
    }

    public String getUsername() {
        return values.username;
    }

    public String getPassword() {
        return values.password;
    }

    public String getDomain() {
        return values.domain;
    }

    public boolean hasUserCertificatePaylod() {
        return values.userCertificate != null;
    }

    public boolean hasCACertificatePayload() {
        return values.caCertificate != null;
    }

    public String getDeviceName() {
        return android.os.Build.MODEL;
    }

    public boolean suppressWarnings() {
        return values.suppressWarnings;
    }

    public boolean getDebugLogging() {
        return values.loggingEnabled;
    }

    public String getEapHostSuffix() {
        return values.eapHostSuffix;
    }

    public boolean getEapValidate() {
        return values.eapValidate;
    }

    public UUID getProfileUuid() {
        return uuid;
    }

    public static final class Builder {
        private String name;
        private String server;
        private String username;
        private String password;
        private String domain;
        private String eapHostSuffix;
        private boolean eapValidate;
        private boolean suppressWarnings;
        private boolean loggingEnabled;
        private byte[] userCertificate;
        private byte[] caCertificate;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setDomain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder setEapHostSuffix(String suffix) {
            this.eapHostSuffix = suffix;
            return this;
        }

        public Builder setEapValidate(boolean validate) {
            this.eapValidate = validate;
            return this;
        }

        public Builder setSuppressWarnings(boolean suppress) {
            this.suppressWarnings = suppress;
            return this;
        }

        public Builder setLoggingEnabled(boolean enabled) {
            this.loggingEnabled = enabled;
            return this;
        }

        public Builder setUserCertificate(byte[] certificate, byte[] key) {
            this.userCertificate = certificate;
            return this;
        }

        public Builder setCACertificate(byte[] certificate) {
            this.caCertificate = certificate;
            return this;
        }

        public ManagedProfile createProfile() throws ManagedProfileException {
            if (name == null || server == null) {
                throw new ManagedProfileException("A profile needs a name and a server");
            }
            return new ManagedProfile(this);
        }
    }
}
