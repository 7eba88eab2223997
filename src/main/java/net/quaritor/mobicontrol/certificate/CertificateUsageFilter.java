/*
 * Filters certificates by usage: an absent filter accepts every usage, while one built with
 * of(...) accepts only that exact usage.
 */
package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

public final class CertificateUsageFilter {
    private Optional<CertificateUsage> usage;

    private CertificateUsageFilter() {
        usage = Optional.absent();
    }

    private CertificateUsageFilter(CertificateUsage usage) {
        // Guava's Optional.of rejects null, so of(null) fails here instead of producing a filter.
        this.usage = Optional.of(usage);
    }

    public static CertificateUsageFilter absent() {
        return new CertificateUsageFilter();
    }

    public static CertificateUsageFilter of(CertificateUsage usage) {
        return new CertificateUsageFilter(usage);
    }

    public boolean matches(CertificateUsage item) {
        return !usage.isPresent() || usage.get() == item;
    }
}
