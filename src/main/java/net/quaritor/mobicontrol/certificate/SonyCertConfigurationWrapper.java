/*
 * Wraps the com.sonymobile.enterprise Configuration API for installing, removing and listing
 * certificates, and passes the injected admin component where the API takes one. Every call
 * catches any Throwable, logs it and returns a fallback instead of throwing: ERROR_CODE for
 * installs, false for removal and an empty list for listing. toUsageCode maps CertificateUsage
 * values to int codes: email gives 2, Wi-Fi gives 1, and anything else gives 0.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.ComponentName;

import com.google.inject.Inject;
import com.sonymobile.enterprise.Configuration;

import java.util.Collections;
import java.util.List;

import net.quaritor.mobicontrol.admin.Admin;
import net.quaritor.mobicontrol.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class SonyCertConfigurationWrapper {
    /**
     * Fallback result of both install methods when the underlying call throws. This also covers
     * Errors such as a missing class, since Throwable is caught.
     */
    public static final int ERROR_CODE = -1000;

    private final Configuration configuration;
    private final ComponentName adminComponent;
    private final Logger logger;

    @Inject
    public SonyCertConfigurationWrapper(@NotNull Configuration configuration, @Admin @NotNull ComponentName adminComponent, @NotNull Logger logger) {
        this.configuration = configuration;
        this.adminComponent = adminComponent;
        this.logger = logger;
    }

    public int installCertFromPkcs12(byte[] pkcs12, String passwordString, String alias, int usageBits) {
        int result;
        try {
            result = configuration.installCertFromPkcs12(adminComponent, pkcs12, passwordString, alias, usageBits);
        } catch (Throwable t) {
            logger.error("[SonyCertConfigurationWrapper][installCertFromPkcs12]", t);
            result = ERROR_CODE;
        }

        return result;
    }

    public int installCertFromDer(byte[] der, int usageBits) {
        int result;
        try {
            result = configuration.installCertFromDer(adminComponent, der, usageBits);
        } catch (Throwable t) {
            logger.error("[SonyCertConfigurationWrapper][installCertFromDer]", t);
            result = ERROR_CODE;
        }

        return result;
    }

    public boolean removeCertificate(int store, int usageBits, String name) {
        boolean result;
        try {
            result = configuration.removeCertificate(adminComponent, store, usageBits, name);
        } catch (Throwable t) {
            logger.error("[SonyCertConfigurationWrapper][removeCertificate]", t);
            result = false;
        }

        return result;
    }

    /**
     * The only call here that does not pass adminComponent. On failure it returns
     * Collections.emptyList(), which is immutable, so callers cannot add to the result.
     */
    public List<String> listCertificates(int store, int usageBits) {
        List<String> result;
        try {
            result = configuration.listCertificates(store, usageBits);
            logger.debug("[SonyCertConfigurationWrapper][listCertificates] %d|%d| %s", store, usageBits, result);
        } catch (Throwable t) {
            logger.error("[SonyCertConfigurationWrapper][listCertificates]", t);
            result = Collections.emptyList();
        }

        return result;
    }

    /**
     * Any usage other than USAGE_EMAIL and USAGE_WIFI, including enum constants added later, maps
     * to 0. A null argument makes the switch throw NullPointerException.
     */
    public int toUsageCode(CertificateUsage certificateUsage) {
        switch (certificateUsage) {
            case USAGE_EMAIL:
                return 2;

            case USAGE_WIFI:
                return 1;

            default:
                return 0;
        }
    }
}
