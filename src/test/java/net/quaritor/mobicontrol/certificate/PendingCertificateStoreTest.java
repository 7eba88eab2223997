/*
 * Tests PendingCertificateStore over a real DatabaseSettingsStorage. Each record must keep every
 * field it was added with. Adding the same issuer and serial again replaces the record and moves
 * it to the end. Removal leaves a dense list with no gaps. Adds from several threads at once must
 * all be kept.
 */
package net.quaritor.mobicontrol.certificate;

import android.app.Application;

import java.util.List;

import net.quaritor.mobicontrol.StorageErrorHandler;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.settings.DatabaseSettingsStorage;
import net.quaritor.mobicontrol.storage.helper.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PendingCertificateStoreTest {
    private final Logger logger = new Logger("test", null);
    /**
     * The store is backed by the SQLite settings storage, so the tests exercise the real
     * persistence and not an in-memory list.
     */
    private final PendingCertificateStore store = new PendingCertificateStore(new DatabaseSettingsStorage(
            new DatabaseHelper(RuntimeEnvironment.getApplication()), new StorageErrorHandler(logger), logger), logger);

    private void add(final String serial, final CertificateUsage usage) {
        // The serial is also used as the certificate bytes and as the alias suffix, so each field
        // can be checked against the serial; the key bytes are always {1} and the secondary key is
        // null.
        store.addPendingCertificateForUsage("CN=Issuer", serial, serial.getBytes(), CertificateType.CERT, "password", "alias" + serial,
                new byte[]{1}, null, "ui", usage);
    }

    @Test
    public void recordsKeepTheirFieldsAndStayDenseAfterARemoval() {
        add("01", CertificateUsage.USAGE_VPN_AND_APPS);
        add("02", CertificateUsage.USAGE_WIFI);
        add("03", CertificateUsage.USAGE_VPN_AND_APPS);
        // Re-adding serial 01 gives 3 records instead of 4, and the 01 entry then comes after 03.
        add("01", CertificateUsage.USAGE_VPN_AND_APPS);

        // Serial 02 was added for wifi, so a filter for email usage must not match it and the
        // count stays 3.
        store.removeMatchingPendingCertificate("CN=Issuer", "02", CertificateUsageFilter.of(CertificateUsage.USAGE_EMAIL));
        assertEquals(3, store.getPendingCertificates().size());
        store.removePendingCertificate("", "02");
        final List<PendingCertificateStore.PendingCertificate> left = store.getPendingCertificates();
        assertEquals(2, left.size());
        // With 02 removed, the remaining records close up to indexes 0 and 1: 03 first and the
        // re-added 01 last.
        assertEquals("03", left.get(0).getSerialNumber());
        final PendingCertificateStore.PendingCertificate first = left.get(1);
        assertArrayEquals("01".getBytes(), first.getCertificateBytes());
        assertEquals("password", first.getPassword());
        assertEquals("alias01", first.getLabel());
        assertArrayEquals(new byte[]{1}, first.getKeyBytes());
        assertFalse(first.hasSecondaryKeyBytes());
        assertEquals(CertificateUsage.USAGE_VPN_AND_APPS, first.getUsage());
    }

    @Test
    public void addsFromSeveralThreadsKeepEveryRecord() throws Exception {
        final Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            // Thread 0 adds serials 0–9 and thread 1 adds 10–19, so all 20 are distinct and none
            // replaces another.
            final int first = t * 10;
            threads[t] = new Thread(() -> {
                for (int i = first; i < first + 10; i++) {
                    add(String.valueOf(i), CertificateUsage.USAGE_VPN_AND_APPS);
                }
            });
            threads[t].start();
        }
        for (final Thread thread : threads) {
            thread.join();
        }
        assertEquals(20, store.getPendingCertificates().size());
    }
}
