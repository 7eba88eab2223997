package net.quaritor.mobicontrol.certificate;

import com.google.common.base.Optional;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.annotation.Deprecated;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.util.Assert;
import net.quaritor.mobicontrol.util.ByteArrays;
import net.quaritor.mobicontrol.util.IntegerParser;
import net.quaritor.mobicontrol.util.StringUtils;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingValue;
import net.quaritor.mobicontrol.settings.SettingsStorage;

import org.jetbrains.annotations.Nullable;

/**
 * 本地数据设置储存, 保存CERT请求.
 */
@Singleton
public class PendingCertificateStore {

    /**
     * Usage mode values for a record. isVisibleToUser hides only "silent", in any case; every
     * other value, including null, counts as visible.
     */
    public static final String SILENT_MODE = "silent";
    public static final String UI_MODE = "ui";
    /**
     * These are field positions in a decoded record. encodeRecord writes issuer, serial,
     * certificate, type, password, label, key, secondary key, mode and usage to positions 0 to
     * 9, in that order.
     */
    private static final int ISSUER_FIELD = 0;
    private static final int SERIAL_FIELD = 1;
    private static final int CERTIFICATE_FIELD = 2;
    private static final int TYPE_FIELD = 3;
    private static final int PASSWORD_FIELD = 4;
    private static final int LABEL_FIELD = 5;
    private static final int KEY_FIELD = 6;
    private static final int SECONDARY_KEY_FIELD = 7;
    private static final int MODE_FIELD = 8;
    private static final int USAGE_FIELD = 9;
    /**
     * Field delimiter inside a record. Issuer, serial, password, label and mode must not contain
     * it, or splitting shifts every later field.
     */
    public static final char SEPARATOR_CHAR = '|';
    public static final String UTF8_CHARSET = "UTF-8";
    /**
     * 存放 pending 证书列表的section(组)
     */
    @Deprecated
    static final String PENDING_CERTS_GROUP = "PendingCerts";
    /**
     * Count at {@link #PENDING_CERTS_GROUP}.
     */
    @Deprecated
    static final SectionName PENDING_COUNT_KEY = SectionName.of(PENDING_CERTS_GROUP, "Count");
    /**
     * Certificates list grows: Cert1, Cert2, Cert3....
     */
    @Deprecated
    static final SectionName PENDING_CERT_KEY = SectionName.of(PENDING_CERTS_GROUP, "Cert");

    // Escaped separator used to split stored records.
    private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\" + SEPARATOR_CHAR);

    private final SettingsStorage storage;
    private final Logger logger;

    @Inject
    public PendingCertificateStore(final SettingsStorage settingsStorage, final Logger logger) {
        // Both collaborators are required at construction.
        Assert.notNull(settingsStorage, "storage parameter can't be null.");
        Assert.notNull(logger, "logger parameter can't be null.");

        this.storage = settingsStorage;
        this.logger = logger;
    }

    /**
     * Add another certificate to storage with default usage {@link CertificateUsage#USAGE_VPN_AND_APPS}.
     *
     * @param issuer
     *            - certificate issuer
     * @param serialNumber
     *            - certificate serial
     * @param certificateData
     *            - certificate content
     * @param certificateType
     *            - certificate type
     * @param password
     *            Certificate password
     * @param label
     *            Certificate label (its alias)
     * @param keyData
     *            Certificate private key content (can be null)
     * @param secondKeyMaterial
     *            Certificate secondary key content (can be null)
     * @param mode
     *            Certificate usage mode (e.g. silent)
     */
    public void addPendingCertificate(final String issuer, final String serialNumber, final byte[] certificateData,
                                      final CertificateType certificateType, final String password, final String label,
                                      @Nullable final byte[] keyData, @Nullable final byte[] secondKeyMaterial, final String mode) {
        addPendingCertificateForUsage(issuer, serialNumber, certificateData, certificateType, password, label, keyData, secondKeyMaterial, mode, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    /**
     * Add another certificate to storage.
     *
     * @param issuer          Certificate issuer
     * @param serialNumber    Certificate serial
     * @param certificateData certificate content
     * @param certificateType Certificate type
     * @param password        Certificate password
     * @param label           Certificate label (its alias)
     * @param keyData         Certificate private key content (can be null)
     * @param secondKeyMaterial
     *                        Certificate secondary key content (can be null)
     * @param mode            Certificate usage mode (e.g. silent)
     * @param usage           Certificate requested usage
     */
    public synchronized void addPendingCertificateForUsage(final String issuer, final String serialNumber, final byte[] certificateData,
                                              final CertificateType certificateType, final String password, final String label,
                                              @Nullable final byte[] keyData, @Nullable final byte[] secondKeyMaterial, final String mode,
                                              final CertificateUsage usage) {
        // A pending record with this issuer and serial under the VPN-and-apps usage is removed
        // first, whatever usage is being added. Records under other usages are not replaced here.
        if (findPendingCertificate(issuer, serialNumber).isPresent()) {
            removeVpnAndAppsPendingCertificate(issuer, serialNumber);
        }

        // Slots are 1-based and dense. With Count 3, Cert1..Cert3 exist and the new record goes to
        // Cert4. A missing Count reads as 0, so the first record lands in Cert1.
        final int index = storage.getValue(PENDING_COUNT_KEY)
                .getInteger()
                .or(0) + 1;

        try {

            final String encodedRecord = encodeRecord(issuer, serialNumber, certificateData, certificateType, password, label, keyData,
                    secondKeyMaterial, mode, usage);
            // The record is written before Count is raised. If this write fails, Count still
            // covers only complete slots, and readers never look past Count.
            storage.setValue(PENDING_CERT_KEY.forIndex(index), SettingValue.of(encodedRecord));
            storage.setValue(PENDING_COUNT_KEY, SettingValue.of(index));
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this is treated as
            // unreachable and rethrown unchecked.
            logger.error("UTF-8 is not supported. That's strange", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Builds ten '|'-joined fields and encodes the whole UTF-8 string with StringUtils.encode, so
     * the stored value is not plain text. A null key field becomes an empty string, so the mode
     * and usage still sit at positions 8 and 9. Example with no keys:
     * "iss|01|<cert>|<type>|pass|alias|||silent|<usage>". A null string argument is appended as the
     * text "null".
     */
    @Deprecated
    protected static String encodeRecord(final String issuer, final String serialNumber, final byte[] certificateData,
                                         final CertificateType certificateType, final String password, final String label,
                                         final byte[] keyData, final byte[] secondaryKeyData, final String mode,
                                         final CertificateUsage usage)
            throws UnsupportedEncodingException {
        final String certificateDataEncoded = StringUtils.encode(certificateData);

        final StringBuilder sb = new StringBuilder();
        sb.append(issuer)
                .append(SEPARATOR_CHAR)
                .append(serialNumber)
                .append(SEPARATOR_CHAR)
                .append(certificateDataEncoded)
                .append(SEPARATOR_CHAR)
                .append(certificateType.asString())
                .append(SEPARATOR_CHAR)
                .append(password)
                .append(SEPARATOR_CHAR)
                .append(label)
                .append(SEPARATOR_CHAR)
                .append(Optional.fromNullable(keyData)
                        .isPresent() ? StringUtils.encode(keyData) : "")
                .append(SEPARATOR_CHAR)
                .append(Optional.fromNullable(secondaryKeyData)
                        .isPresent() ? StringUtils.encode(secondaryKeyData) : "")
                .append(SEPARATOR_CHAR)
                .append(mode)
                .append(SEPARATOR_CHAR)
                .append(usage.getValue());

        return StringUtils.encode(sb.toString()
                .getBytes(UTF8_CHARSET));
    }

    /**
     * Looks for pending certificate specified by issuer DN and certificate serial number.
     *
     * @param issuer
     *            issuer certificate issuer
     * @param serialNumber
     *            certificate serial number
     * @return instance of {@link Optional} class with pending certificate if found
     */
    public Optional<PendingCertificate> findPendingCertificate(final String issuer, final String serialNumber) {
        // Looks only under the VPN-and-apps usage. A record pending under another usage is not
        // found here.
        return findPendingCertificateForUsage(issuer, serialNumber, CertificateUsage.USAGE_VPN_AND_APPS);
    }

    /**
     * Decodes and scans every record and returns the first match in slot order. Issuer and serial
     * must be non-null, because matches calls equals on them.
     */
    public Optional<PendingCertificate> findPendingCertificateForUsage(final String issuer, final String serialNumber,
                                                                       final CertificateUsage usage) {
        for (final PendingCertificate pendingCertificate : getPendingCertificates()) {
            if (pendingCertificate.matches(issuer, serialNumber, usage)) {
                return Optional.of(pendingCertificate);
            }
        }

        return Optional.absent();
    }

    /**
     * Removes pending certificate specified by issuer DN and certificate serial number.
     *
     * @param issuer       certificate issuer
     * @param serialNumber certificate serial number
     */
    public void removePendingCertificate(final String issuer, final String serialNumber) {
        removeMatchingPendingCertificate(issuer, serialNumber, CertificateUsageFilter.absent());
    }

    /**
     * Removes pending certificate marked as {@link CertificateUsage#USAGE_VPN_AND_APPS} specified by issuer DN and certificate serial number.
     *
     * @param issuer       certificate issuer
     * @param serialNumber certificate serial number
     */
    public synchronized void removeVpnAndAppsPendingCertificate(final String issuer, final String serialNumber) {
        removeMatchingPendingCertificate(issuer, serialNumber, CertificateUsageFilter.of(CertificateUsage.USAGE_VPN_AND_APPS));
    }

    /**
     * Removes pending certificate specified by issuer DN and certificate serial number.
     *
     * @param issuer       certificate issuer
     * @param serialNumber certificate serial number
     * @param filter       {@link CertificateUsageFilter} to match against
     */
    public synchronized void removeMatchingPendingCertificate(final String issuer, final String serialNumber, final CertificateUsageFilter filter) {
        // Removes at most one record per call, the first matching slot (see the break). Later
        // slots move down so slots stay dense from 1. Example: Count 4 with a match at 2 deletes
        // Cert2, sets Count to 3, then moves Cert3 to Cert2 and Cert4 to Cert3.
        final int certCount = storage.getValue(PENDING_COUNT_KEY)
                .getInteger()
                .or(0);

        // A slot with no string value is skipped; the loop does not end there.
        for (int i = 1; i <= certCount; i++) {
            final String cert = storage.getValue(PENDING_CERT_KEY.forIndex(i))
                    .getString()
                    .orNull();

            if (cert != null) {
                String certValue = null;

                try {
                    certValue = new String(StringUtils.decode(cert)
                            .or(new byte[0]), UTF8_CHARSET);
                    final String[] encodedValues = SEPARATOR_PATTERN.split(certValue);

                    if (matchesIssuerAndSerial(encodedValues, issuer, serialNumber, filter)) {
                        // cleanup the storage.
                        storage.deleteKey(PENDING_CERT_KEY.forIndex(i));
                        // Count is lowered before the shift. The shift still gets the old count as
                        // its bound, so it reaches the last slot.
                        storage.setValue(PENDING_COUNT_KEY, SettingValue.of(certCount - 1));

                        // shift cert to clean the slot with "i" index.
                        shiftPendingCertificates(i, certCount);

                        logger.debug("Pending CERT issuer:%s | serial:%s removed!", issuer, serialNumber);
                        break;
                    }
                } catch (final UnsupportedEncodingException e) {
                    logger.error("[PendingCertificateStore][removePendingCertificate] We don't support UTF8???", e);
                }
            }
        }

    }

    /**
     * If CertificateUtils.isEmpty reports the issuer empty, only the serial is compared. Otherwise
     * the issuer must also be equal, case-sensitively. The usage filter is checked first.
     */
    private static boolean matchesIssuerAndSerial(final String[] encodedValues, final String issuer, final String serialNumber,
                                                  final CertificateUsageFilter filter) {
        final String candidateIssuer = encodedValues[ISSUER_FIELD];
        final boolean issuerProvided = !CertificateUtils.isEmpty(issuer);
        return matchesFilter(encodedValues, filter) && (issuerProvided ? issuer.equals(candidateIssuer) && serialNumber.equals(encodedValues[SERIAL_FIELD]) : serialNumber.equals(encodedValues[SERIAL_FIELD]));
    }

    private static boolean matchesFilter(final String[] encodedValues, final CertificateUsageFilter filter) {
        // A record with no usage field is treated as VPN-and-apps.
        return filter.matches(parseUsage(encodedValues));
    }

    /**
     * Moves slots removedIndex+1..count down by one. Each source slot is deleted before its value
     * is written one index lower. Example: removedIndex 2, count 4 moves 3 to 2 and 4 to 3, and
     * leaves slot 4 deleted.
     */
    private void shiftPendingCertificates(final int removedIndex, final int count) {
        for (int i = removedIndex + 1; i <= count; i++) {
            final SettingValue value = storage.getValue(PENDING_CERT_KEY.forIndex(i));
            storage.deleteKey(PENDING_CERT_KEY.forIndex(i));
            storage.setValue(PENDING_CERT_KEY.forIndex(i - 1), value);
        }
    }

    /**
     * Removes all pending certificates from storage.
     */
    public synchronized void clear() {
        // Deletes the whole section, Count included, so the next add starts again at slot 1.
        storage.deleteSection(PENDING_CERTS_GROUP);
    }

    /**
     * Get pending certificates.
     *
     * @return list of pending certificates.
     */
    public synchronized List<PendingCertificate> getPendingCertificates() {
        // Reads slots 1..Count in order. A slot with no value parses to null and is skipped, so
        // the list can be shorter than Count.
        final int certCount = storage.getValue(PENDING_COUNT_KEY)
                .getInteger()
                .or(0);
        final List<PendingCertificate> result = new ArrayList<>();
        for (int i = 1; i <= certCount; i++) {

            final PendingCertificate pendingCertificate = parsePendingCertificate(storage.getValue(PENDING_CERT_KEY.forIndex(i))
                    .getString()
                    .orNull());
            if (pendingCertificate != null) {
                result.add(pendingCertificate);
            }
        }
        return result;
    }

    /**
     * Null data gives null. Pattern.split drops trailing empty fields, so optional positions are
     * length-checked: a missing label gives null, a missing password gives "", a missing mode
     * gives silent, and a missing usage gives VPN-and-apps. Positions 0, 1 and 3 are read
     * unchecked, so a record must hold at least four fields.
     */
    private PendingCertificate parsePendingCertificate(final String data) {
        PendingCertificate result = null;
        if (data != null) {
            try {
                final String value = new String(StringUtils.decode(data)
                        .or(new byte[0]), UTF8_CHARSET);
                final String[] encodedValue = SEPARATOR_PATTERN.split(value);
                final int valueLength = encodedValue.length;

                final byte[] keyData = decodeFieldAt(encodedValue, KEY_FIELD);

                final byte[] secondaryKeyData = decodeFieldAt(encodedValue, SECONDARY_KEY_FIELD);

                final byte[] certificateData = decodeFieldAt(encodedValue, CERTIFICATE_FIELD);

                final String label = valueLength > LABEL_FIELD ? encodedValue[LABEL_FIELD] : null;

                final String password = valueLength > PASSWORD_FIELD ? encodedValue[PASSWORD_FIELD] : "";

                final String usageMode = valueLength > MODE_FIELD ? encodedValue[MODE_FIELD] : SILENT_MODE;

                final CertificateUsage usage = parseUsage(encodedValue);

                result = new PendingCertificate(encodedValue[ISSUER_FIELD], encodedValue[SERIAL_FIELD], certificateData, CertificateType.fromString(encodedValue[TYPE_FIELD]),
                        password, keyData, secondaryKeyData, label, usageMode, usage);

            } catch (final UnsupportedEncodingException e) {
                logger.error("UTF-8 is not supported. That's strange", e);
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * A missing position or an absent decode result becomes an empty array, so callers never
     * receive null.
     */
    private static byte[] decodeFieldAt(final String[] encodedValue, final int index) {
        return StringUtils.decode(encodedValue.length > index ? encodedValue[index] : null).or(new byte[0]);
    }

    /**
     * Records with nine or fewer fields default to VPN-and-apps.
     */
    private static CertificateUsage parseUsage(final String[] encodedValues) {
        CertificateUsage usage = CertificateUsage.USAGE_VPN_AND_APPS;
        if (encodedValues.length > USAGE_FIELD) {
            usage = parseUsageValue(encodedValues[USAGE_FIELD]);
        }
        return usage;
    }

    /**
     * Non-numeric text or an unknown usage number falls back to VPN-and-apps instead of failing.
     */
    private static CertificateUsage parseUsageValue(final String usageSpec) {
        final Optional<Integer> usageValue = IntegerParser.parseInt(usageSpec);
        if (usageValue.isPresent()) {
            final Optional<CertificateUsage> usageOptional = CertificateUsage.fromInteger(usageValue.get());
            if (usageOptional.isPresent()) {
                return usageOptional.get();
            }
        }

        return CertificateUsage.USAGE_VPN_AND_APPS;
    }

    /**
     * Immutable object to hold details about pending certificate.
     */
    public static final class PendingCertificate {

        private final String issuerDn;
        private final String serialNumber;
        private final byte[] certificateBytes;
        private final CertificateType certificateType;
        private final String password;
        private final byte[] keyBytes;
        private final byte[] secondaryKeyBytes;
        private final String label;
        private final String usageMode;
        private final CertificateUsage usage;

        @Deprecated
        PendingCertificate(final String issuerDistinguishedName, final String serialNumber, final byte[] certificateBytes, final CertificateType certificateType,
                           final String password, final byte[] keyBytes, final byte[] secondaryKeyBytes, final String label, final String usageMode, final CertificateUsage usage) {
            // Issuer, serial, certificate bytes and type are required. Password, label, mode and
            // usage may be null.
            Assert.notNull(issuerDistinguishedName, "issuerDn should not be null");
            Assert.notNull(serialNumber, "serialNumber should not be null");
            Assert.notNull(certificateBytes, "certificate should not be null");
            Assert.notNull(certificateType, "certificateType should not be null");

            this.issuerDn = issuerDistinguishedName;
            this.serialNumber = serialNumber;
            this.certificateBytes = ByteArrays.copy(certificateBytes);
            this.certificateType = certificateType;
            this.password = password;
            this.keyBytes = ByteArrays.copy(keyBytes);
            this.secondaryKeyBytes = ByteArrays.copy(secondaryKeyBytes);
            this.label = label;
            this.usageMode = usageMode;
            this.usage = usage;
        }

        public String getIssuerDn() {
            return issuerDn;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public byte[] getCertificateBytes() {
            return ByteArrays.copy(certificateBytes);
        }

        public CertificateType getCertificateType() {
            return certificateType;
        }

        public String getPassword() {
            return password;
        }

        /**
         * Indicate whenever this object matches specified parameters.
         *
         * @param issuer       certificate issuer
         * @param serialNumber certificate serial
         * @param certUsage    certificate usage
         * @return true if matches, false otherwise
         */
        public boolean matches(final String issuer, final String serialNumber, final CertificateUsage certUsage) {
            // Exact, case-sensitive comparison. Unlike removal, an empty issuer matches only a
            // record whose issuer is also empty. Arguments must be non-null.
            return issuer.equals(issuerDn) && serialNumber.equals(this.serialNumber) && certUsage == this.usage;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final PendingCertificate that = (PendingCertificate) o;

            // Equality covers certificate bytes, type, issuer, password, serial and usage. Key
            // bytes, label and mode are ignored, so records differing only in those compare equal.
            // hashCode uses the same six fields and must stay in step.
            if (!Arrays.equals(certificateBytes, that.certificateBytes)) {
                return false;
            }
            if (certificateType != null ? !certificateType.equals(that.certificateType) : that.certificateType != null) {
                return false;
            }
            if (issuerDn != null ? !issuerDn.equals(that.issuerDn) : that.issuerDn != null) {
                return false;
            }
            if (password != null ? !password.equals(that.password) : that.password != null) {
                return false;
            }
            if (serialNumber != null ? !serialNumber.equals(that.serialNumber) : that.serialNumber != null) {
                return false;
            }

            if (usage != null ? !usage.equals(that.usage) : that.usage != null) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = issuerDn != null ? issuerDn.hashCode() : 0;
            result = 31 * result + (serialNumber != null ? serialNumber.hashCode() : 0);
            result = 31 * result + (certificateBytes != null ? Arrays.hashCode(certificateBytes) : 0);
            result = 31 * result + (certificateType != null ? certificateType.hashCode() : 0);
            result = 31 * result + (password != null ? password.hashCode() : 0);
            result = 31 * result + (usage != null ? usage.hashCode() : 0);
            return result;
        }

        public byte[] getSecondaryKeyBytes() {
            return ByteArrays.copy(secondaryKeyBytes);
        }

        public byte[] getKeyBytes() {
            return ByteArrays.copy(keyBytes);
        }

        public String getLabel() {
            return label;
        }

        public boolean hasSecondaryKeyBytes() {
            // Null and zero-length both mean there is no secondary key.
            return secondaryKeyBytes != null && secondaryKeyBytes.length > 0;
        }

        public String getUsageMode() {
            return usageMode;
        }

        public boolean isVisibleToUser() {
            return !SILENT_MODE.equalsIgnoreCase(usageMode);
        }

        public CertificateUsage getUsage() {
            return usage;
        }
    }

}
