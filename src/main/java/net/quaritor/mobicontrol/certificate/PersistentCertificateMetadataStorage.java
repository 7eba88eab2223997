/*
 * Keeps certificate metadata, content and password as rows of the certificate_inventory table,
 * reached through DatabaseHelper's database. saveCertificate writes the metadata columns and
 * readCertificate reads them back. Content and password are written separately by
 * updateCertificate and fetched by single-column queries keyed on exact issuer and serial. Lookups
 * by issuer and serial query by serial first, then pick the row whose issuer matches, possibly
 * after name normalization. Besides the helper and logger no state is held, so every call goes
 * straight to the database.
 */
package net.quaritor.mobicontrol.certificate;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.quaritor.mobicontrol.annotation.Deprecated;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.db.CertificateMetadataStorage;
import net.quaritor.mobicontrol.storage.helper.DatabaseHelper;
import net.quaritor.mobicontrol.util.Assert;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 数据库证书存储.
 */
@Singleton
public class PersistentCertificateMetadataStorage implements CertificateDataStore, CertificateMetadataStore, CertificateMetadataStorage {

    /**
     * Row count at which a serial-only match is returned without comparing issuers, provided no
     * issuer was given.
     */
    private static final int SINGLE_ROW = 1;

    /**
     * Exact string equality on issuer and serial, with no name normalization. The metadata passed
     * to delete, update and the content and password reads must therefore carry the issuer exactly
     * as stored.
     */
    @Deprecated
    static final String ISSUER_SERIAL_WHERE = CertificateColumns.COLUMN_ISSUER + " = ? AND " + CertificateColumns.COLUMN_SERIAL + " = ?";

    /**
     * Column names of the certificate table; COLUMNS, CONTENT_COLUMNS and PASS_COLUMNS are built
     * from them.
     */
    @Deprecated
    static final class CertificateColumns {
        @Deprecated
        static final String TABLE_NAME = "certificate_inventory";
        @Deprecated
        static final String COLUMN_ALIAS = "alias";
        @Deprecated
        static final String COLUMN_SUBJECT = "subject";
        @Deprecated
        static final String COLUMN_ISSUER = "issuer";
        @Deprecated
        static final String COLUMN_SERIAL = "serial";
        @Deprecated
        static final String COLUMN_NOT_BEFORE = "not_before";
        @Deprecated
        static final String COLUMN_NOT_AFTER = "not_after";
        @Deprecated
        static final String COLUMN_ORIGIN = "origin";
        @Deprecated
        static final String COLUMN_CONTENT = "content";
        @Deprecated
        static final String COLUMN_PASS = "pass";

        private CertificateColumns() {

        }

    }

    /**
     * Projection for metadata queries. It leaves out content and pass, so the blob and password
     * are only loaded by their own queries, and readCertificate can read any cursor built from it.
     */
    private static final String[] COLUMNS = {CertificateColumns.COLUMN_ALIAS, CertificateColumns.COLUMN_SUBJECT, CertificateColumns.COLUMN_ISSUER,
            CertificateColumns.COLUMN_NOT_AFTER, CertificateColumns.COLUMN_NOT_BEFORE,
            CertificateColumns.COLUMN_SERIAL, CertificateColumns.COLUMN_ORIGIN};

    private static final String[] PASS_COLUMNS = {CertificateColumns.COLUMN_PASS};
    private static final String[] CONTENT_COLUMNS = {CertificateColumns.COLUMN_CONTENT};

    private final DatabaseHelper databaseHelper;
    private final Logger logger;

    @Inject
    public PersistentCertificateMetadataStorage(final DatabaseHelper databaseHelper, final Logger logger) {
        Assert.notNull(databaseHelper, "databaseHelper parameter can't be null.");

        this.databaseHelper = databaseHelper;
        this.logger = logger;
    }

    /**
     * Fills the seven metadata columns only; content and pass are not set here. notBefore,
     * notAfter and origin are dereferenced, so none may be null. Dates are stored as epoch
     * milliseconds and read back the same way by readCertificate.
     */
    @Deprecated
    static ContentValues toContentValues(final CertificateMetadata certificate) {
        final ContentValues values = new ContentValues();
        values.put(CertificateColumns.COLUMN_ALIAS, certificate.getAlias());
        values.put(CertificateColumns.COLUMN_SUBJECT, certificate.getSubject());
        values.put(CertificateColumns.COLUMN_ISSUER, certificate.getIssuer());
        values.put(CertificateColumns.COLUMN_SERIAL, certificate.getSerialNumber());
        values.put(CertificateColumns.COLUMN_NOT_BEFORE, certificate.getNotBefore().getTime());
        values.put(CertificateColumns.COLUMN_NOT_AFTER, certificate.getNotAfter().getTime());
        values.put(CertificateColumns.COLUMN_ORIGIN, certificate.getOrigin().intValue());
        return values;
    }

    /**
     * Returns a copy so callers cannot change the shared projection array.
     */
    public static String[] getColumnNames() {
        return Arrays.copyOf(COLUMNS, COLUMNS.length);
    }

    /**
     * 根据Cursor读取证书.
     */
    @NotNull
    public static CertificateMetadata readCertificate(final Cursor cursor) {
        // Columns are found by name, so the cursor must include all seven metadata columns, in any
        // order, and be positioned on a row.
        return new CertificateMetadata(
                cursor.getString(cursor.getColumnIndex(CertificateColumns.COLUMN_ALIAS)),
                cursor.getString(cursor.getColumnIndex(CertificateColumns.COLUMN_SERIAL)),
                cursor.getString(cursor.getColumnIndex(CertificateColumns.COLUMN_SUBJECT)),
                cursor.getString(cursor.getColumnIndex(CertificateColumns.COLUMN_ISSUER)),
                new Date(cursor.getLong(cursor.getColumnIndex(CertificateColumns.COLUMN_NOT_BEFORE))),
                new Date(cursor.getLong(cursor.getColumnIndex(CertificateColumns.COLUMN_NOT_AFTER))),
                CertificateOrigin.fromInt(cursor.getInt(cursor.getColumnIndex(CertificateColumns.COLUMN_ORIGIN))));
    }

    /**
     * Issuer first and serial second, matching the order of the two placeholders in
     * ISSUER_SERIAL_WHERE.
     */
    private static String[] issuerSerialArgs(final CertificateMetadata certificate) {
        return new String[]{certificate.getIssuer(), certificate.getSerialNumber()};
    }

    @Override
    public void saveCertificate(final CertificateMetadata certificate) {
        final ContentValues values = toContentValues(certificate);

        // The lookup uses the normalized issuer, while the new row keeps the issuer as given in
        // the metadata.
        final CertificateMetadata existing = findByIssuerAndSerial(CertificateUtils.normalizeName(certificate.getIssuer()), certificate.getSerialNumber());

        if (existing != null) {
            // These reads use the found row's own issuer and serial, so they reach the stored row
            // even when its issuer text differs from the new one.
            final byte[] content = getCertificateContent(existing);
            final String pass = getCertificatePassword(existing);
            // replace drops a row that conflicts on a unique constraint and inserts a new one.
            // Stored content and password are copied into the new values so they survive the save.
            if (content != null) {
                values.put(CertificateColumns.COLUMN_CONTENT, content);
            }
            if (pass != null) {
                values.put(CertificateColumns.COLUMN_PASS, pass);
            }
        }
        // With no existing row, content and pass stay unset on the new row until updateCertificate
        // fills them.
        databaseHelper.getDatabase().replace(CertificateColumns.TABLE_NAME, null, values);
    }

    @Override
    public void deleteCertificate(final CertificateMetadata certificate) {
        // Removes only rows whose issuer and serial equal the metadata's values exactly.
        databaseHelper.getDatabase().delete(CertificateColumns.TABLE_NAME, ISSUER_SERIAL_WHERE, issuerSerialArgs(certificate));
    }

    @Override
    public @Nullable
    CertificateMetadata findByAlias(final String alias) {
        Cursor cursor = null;
        try {
            // String.valueOf turns a null alias into the text "null", so the query never binds a
            // null argument.
            cursor = databaseHelper
                    .getDatabase()
                    .query(CertificateColumns.TABLE_NAME, COLUMNS, CertificateColumns.COLUMN_ALIAS + " = ?", new String[]{String.valueOf(alias)}, null, null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }
            // When several rows share an alias, only the first is read.
            if (!cursor.moveToNext()) {
                return null;
            }
            return readCertificate(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public @Nullable
    CertificateMetadata findByIssuerAndSerial(final String issuer, final String serial) {
        CertificateMetadata result = null;
        Cursor cursor = null;
        try {
            // Queries by serial only. Without an issuer a single row is returned as it is;
            // otherwise the issuer decides, so serial "01" of another issuer is not returned.
            cursor = databaseHelper.getDatabase()
                    .query(CertificateColumns.TABLE_NAME, COLUMNS, CertificateColumns.COLUMN_SERIAL + " = ?", new String[]{String.valueOf(serial)}, null, null, null);
            // A null cursor is treated like an empty result.
            final int cursorCount = cursor != null ? cursor.getCount() : 0;
            if (cursorCount == 0) {
                return null;
            }

            Optional<CertificateMetadata> match = Optional.absent();
            // Example: serial "01" with one matching row and an empty issuer returns that row
            // unchecked. With two rows, or with any issuer given, findMatchingCertificate compares
            // issuers and may return null.
            if (cursorCount == SINGLE_ROW && CertificateUtils.isEmpty(issuer)) {
                if (cursor.moveToNext()) {
                    match = Optional.of(readCertificate(cursor));
                }
            } else {
                match = Optional.fromNullable(findMatchingCertificate(cursor, issuer));
            }

            result = match.orNull();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Walks the remaining rows and returns the first whose issuer matches, or null if none does.
     * When an issuer is given, each stored issuer is compared after normalization and then as
     * stored. Without one, only the unnormalized comparison runs.
     */
    private static CertificateMetadata findMatchingCertificate(final Cursor cursor, final String issuer) {
        final boolean issuerProvided = !CertificateUtils.isEmpty(issuer);
        while (cursor.moveToNext()) {
            final String currentIssuer = cursor.getString(cursor.getColumnIndex(CertificateColumns.COLUMN_ISSUER));
            if ((issuerProvided && CertificateUtils.issuersEqual(issuer, CertificateUtils.normalizeName(currentIssuer))) || CertificateUtils.issuersEqual(issuer, currentIssuer)) {
                return readCertificate(cursor);
            }
        }
        return null;
    }

    @Override
    public @NotNull
    Optional<String> findAliasByIssuerAndSerial(final String issuer, final String serial) {
        final CertificateMetadata certificate = findByIssuerAndSerial(issuer, serial);
        // Maps a missing row to absent, otherwise to that row's alias.
        return certificate == null ? Optional.<String>absent() : Optional.of(certificate.getAlias());
    }

    @Override
    public @Nullable
    Cursor query(final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Passes the caller's projection, selection, arguments and sort order straight to the
        // table, with no grouping; the cursor belongs to the caller to close.
        return databaseHelper.getDatabase()
                .query(CertificateColumns.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public @Nullable
    byte[] extractCertificate(final CertificateMetadata certificate) {
        // Parses the stored content with the stored password and re-encodes the parsed
        // certificate. No content, a null parse or an encoding error all give null.
        final byte[] content = getCertificateContent(certificate);
        final java.security.cert.Certificate parsed = content == null ? null
                : CertificateUtils.parseCertificate(content, getCertificatePassword(certificate));
        try {
            return parsed == null ? null : parsed.getEncoded();
        } catch (final java.security.cert.CertificateEncodingException e) {
            return null;
        }
    }

    @Override
    public @Nullable
    byte[] extractKey(final CertificateMetadata certificate) {
        // Returns the encoded private key taken from the stored content. Gives null when there is
        // no content, when extraction throws CertificateKeyException, or when the extracted pair
        // has no private key.
        final byte[] content = getCertificateContent(certificate);
        try {
            return content == null ? null
                    : CertificateKeyExtractor.extractKeyPair(content, getCertificatePassword(certificate)).getPrivateKeyBytes();
        } catch (final CertificateKeyException e) {
            return null;
        }
    }

    /** The most recently recorded certificate. */
    @Override
    public Optional<CertificateMetadata> getLatestCertificate() {
        // Sorting by rowid descending with a limit of one picks the row with the highest rowid;
        // try-with-resources closes the cursor.
        try (Cursor cursor = databaseHelper.getDatabase()
                .query(CertificateColumns.TABLE_NAME, COLUMNS, null, null, null, null, "rowid DESC", "1")) {
            return cursor.moveToFirst() ? Optional.of(readCertificate(cursor)) : Optional.<CertificateMetadata>absent();
        }
    }

    @Override
    public boolean deleteCertificate(final String issuer, final String serialNumber) {
        // The match allows issuer normalization. The delete then uses the found row's own issuer
        // and serial, so it hits the stored row even when the issuer text given differs from it.
        // Returns false when nothing matched.
        final CertificateMetadata certificate = findByIssuerAndSerial(issuer, serialNumber);
        if (certificate == null) {
            return false;
        }
        deleteCertificate(certificate);
        return true;
    }

    @Override
    public void deleteAllCertificates() {
        // A null where clause removes every row in the table.
        databaseHelper.getDatabase()
                .delete(CertificateColumns.TABLE_NAME, null, null);
    }

    @Override
    public List<CertificateMetadata> getCertificates() {
        logger.debug("[PersistentCertificateMetadataStorage][getCertificates] begin");
        final List<CertificateMetadata> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getDatabase()
                .query(CertificateColumns.TABLE_NAME, COLUMNS, null, null, null, null, CertificateColumns.COLUMN_ALIAS);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(readCertificate(cursor));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        logger.debug("[PersistentCertificateMetadataStorage][getCertificates] end. result = %s", result);
        return result;
    }

    @Override
    public void updateCertificate(final CertificateMetadata certificate, final byte[] content, final String pass) {
        // Writes only content and pass, to rows whose issuer and serial match exactly. Metadata
        // columns are untouched, and nothing changes if the certificate was never saved.
        final ContentValues values = new ContentValues();
        values.put(CertificateColumns.COLUMN_CONTENT, content);
        values.put(CertificateColumns.COLUMN_PASS, pass);

        databaseHelper.getDatabase()
                .update(CertificateColumns.TABLE_NAME, values, ISSUER_SERIAL_WHERE, issuerSerialArgs(certificate));
    }

    @Override
    public @Nullable
    byte[] getCertificateContent(final CertificateMetadata certificate) {
        byte[] result = null;
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getDatabase()
                    .query(CertificateColumns.TABLE_NAME, CONTENT_COLUMNS, ISSUER_SERIAL_WHERE, issuerSerialArgs(certificate), null, null, null, null);
            // Reads the first matching row and gives null when no row matches.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getBlob(cursor.getColumnIndex(CertificateColumns.COLUMN_CONTENT));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public @Nullable
    String getCertificatePassword(final CertificateMetadata certificate) {
        String result = null;
        Cursor cursor = null;
        try {
            cursor = databaseHelper.getDatabase()
                    .query(CertificateColumns.TABLE_NAME, PASS_COLUMNS, ISSUER_SERIAL_WHERE, issuerSerialArgs(certificate), null, null, null, null);
            // Reads the first matching row and gives null when no row matches.
            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(CertificateColumns.COLUMN_PASS));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }
}
