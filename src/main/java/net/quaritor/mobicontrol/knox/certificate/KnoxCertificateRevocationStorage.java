/*
 * Reads the revocation policy from three settings: a comma-separated package list, parsed into
 * trimmed names, and two flags that fall back to false.
 */
package net.quaritor.mobicontrol.knox.certificate;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;

/**
 * The Knox revocation policy the server pushed: section KnoxCertRevocation, with Packages (the
 * applications, comma-separated), RevocationCheck and OcspCheck.
 */
public class KnoxCertificateRevocationStorage {
    static final String SECTION = "KnoxCertRevocation";
    private static final SectionName PACKAGES = SectionName.of(SECTION, "Packages");
    private static final SectionName REVOCATION_CHECK = SectionName.of(SECTION, "RevocationCheck");
    private static final SectionName OCSP_CHECK = SectionName.of(SECTION, "OcspCheck");

    private final SettingsStorage settingsStorage;

    @Inject
    public KnoxCertificateRevocationStorage(final SettingsStorage settingsStorage) {
        this.settingsStorage = settingsStorage;
    }

    public List<String> getPackages() {
        final List<String> packages = new ArrayList<>();
        // A missing value becomes an empty string. Its split yields one empty name, which the
        // check below drops, so the list is empty.
        for (final String name : settingsStorage.getValue(PACKAGES).getString().or("").split(",")) {
            // Trimming and skipping blanks means " a.b, ,c.d," gives [a.b, c.d].
            if (!name.trim().isEmpty()) {
                packages.add(name.trim());
            }
        }
        return packages;
    }

    public boolean isRevocationCheckEnabled() {
        // False whenever the setting holds no boolean value.
        return settingsStorage.getValue(REVOCATION_CHECK).getBoolean().or(false);
    }

    public boolean isOcspCheckEnabled() {
        return settingsStorage.getValue(OCSP_CHECK).getBoolean().or(false);
    }
}
