package net.quaritor.mobicontrol;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

import com.google.inject.Injector;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.certificate.CertificatePolicy;
import com.symbol.proxyapi.bridge.CertInstaller;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;

import net.quaritor.mobicontrol.admin.AgentDeviceAdminReceiver;
import net.quaritor.mobicontrol.certificate.AfwCertAliasStore;
import net.quaritor.mobicontrol.certificate.CertificateDataStore;
import net.quaritor.mobicontrol.certificate.CertificateMetadata;
import net.quaritor.mobicontrol.certificate.CertificateInstaller;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.certificate.CertificateOrigin;
import net.quaritor.mobicontrol.certificate.CertificateSnapshotProvider;
import net.quaritor.mobicontrol.certificate.CertificateStorageToggle;
import net.quaritor.mobicontrol.certificate.CertificateType;
import net.quaritor.mobicontrol.certificate.CertificateUsage;
import net.quaritor.mobicontrol.certificate.CredentialStorage;
import net.quaritor.mobicontrol.certificate.PendingCertificateStore;
import net.quaritor.mobicontrol.certificate.SonyCertificateManager;
import net.quaritor.mobicontrol.certificate.SonyCredentialStorageManager;
import net.quaritor.mobicontrol.certificate.ZebraCertificateMetadataLister;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.messagebus.MessageBus;
import net.quaritor.mobicontrol.pendingaction.PendingAction;
import net.quaritor.mobicontrol.pendingaction.PendingActionManager;
import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.snapshot.SnapshotBuilder;
import net.quaritor.mobicontrol.util.PropertyList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CertificateJobsTest.Enterprise.class, shadows = DeviceCertificateStore.class)
public class CertificateJobsTest {
    /**
     * Paths are relative to the working directory. CA_SERIAL is the serial the metadata reports
     * for the CA file; aliases join the certificate name, an underscore and the serial.
     */
    private static final String CA = "start/certs/ca.pem";
    private static final String CA_SERIAL = "76437A7929881090";
    /**
     * A PKCS#12 file whose password in these tests is secret.
     */
    private static final String CLIENT = "start/certs/client.p12";
    /** A client certificate with the CA that issued it in its chain. */
    private static final String CHAIN = "start/certs/chain.p12";

    public static class Enterprise extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GENERIC SOTI_MDM10 23";
        }
    }

    public static class Sony extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "SONY SONY_MDM7 23";
        }
    }

    public static class Samsung extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "SAMSUNG SAMSUNG_MDM5 23";
        }
    }

    public static class Zebra extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "ZEBRA GENERIC 23";
        }
    }

    public static class Afw extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GOOGLE AFW_MANAGED_PROFILE 28";
        }
    }

    public static class Knox extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "SAMSUNG SAMSUNG_KNOX2 23";
        }
    }

    /**
     * The keyguard's secure flag is the switch these tests use for whether certificates can be
     * installed now: false makes imports queue, and true lets the queue drain.
     */
    private static void setDeviceSecure(final boolean secure) {
        final Context context = RuntimeEnvironment.getApplication();
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(secure);
    }

    /** Posts, then waits for the looper and the background executor. */
    private static void post(final Injector injector, final String destination) throws Exception {
        injector.getInstance(MessageBus.class).post(Message.create(destination));
        AgentStart.idle();
        // get() blocks until the empty task has run; callers rely on earlier background work being
        // done by then.
        injector.getInstance(ExecutorService.class).submit(() -> { }).get();
    }

    /**
     * Collects each message's TEXT extra in arrival order.
     */
    private static List<String> serverTexts(final List<Message> messages) {
        final List<String> texts = new ArrayList<>();
        for (final Message message : messages) {
            texts.add(message.getExtras().getString(DsMessage.TEXT));
        }
        return texts;
    }

    /**
     * Each call consumes one started activity, so a call whose result is discarded clears older
     * ones.
     */
    private static Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void importListDeleteWipeAndSnapshotOnEnterpriseStorage() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        final List<Message> server = AgentTestSupport.record(DsMessage.DESTINATION);

        // A CA needs no password. The PKCS#12 import fails with the wrong password, and a file
        // that is not a certificate fails; each failure is also reported to the server.
        assertEquals("OK", AgentStart.deliver("script certimport " + CA));
        assertEquals("OK", AgentStart.deliver("script certimport " + CLIENT + " secret"));
        assertEquals("FAILED", AgentStart.deliver("script certimport " + CLIENT + " wrong"));
        assertEquals("FAILED", AgentStart.deliver("script certimport start/input.txt"));
        final List<String> texts = serverTexts(server);
        assertTrue(texts.contains("Certificate Quaritor Test CA: SUCCESS"));
        assertTrue(texts.contains("Certificate Test Client: SUCCESS"));
        // There are two failures in the texts, one for each FAILED import.
        assertEquals(2, texts.stream().filter(t -> t.endsWith(": FAILURE")).count());

        final List<CertificateMetadata> listed = injector.getInstance(CertificateSnapshotProvider.class).getCertificates();
        // Only the two successful imports are listed.
        assertEquals(2, listed.size());
        final CertificateMetadata ca = listed.stream().filter(m -> CA_SERIAL.equals(m.getSerialNumber())).findFirst().get();
        assertTrue(ca.getSubject().contains("CN=Quaritor Test CA"));
        // The CA is self-signed, so its subject and issuer are equal.
        assertEquals(ca.getSubject(), ca.getIssuer());
        assertTrue(ca.getNotBefore().before(new Date()) && ca.getNotAfter().after(new Date()));
        assertEquals(CertificateOrigin.MANAGED, ca.getOrigin());
        assertTrue(injector.getInstance(CredentialStorage.class).isCredentialInstalled(ca.getAlias()));
        final PropertyList snapshot = injector.getInstance(SnapshotBuilder.class).build(false);
        // With false, the snapshot keys certificates as CERT_1 and so on; the Afw test sees CERT1
        // when it passes true.
        assertNotNull(snapshot.get("CERT_1"));

        final CredentialStorage storage = injector.getInstance(CredentialStorage.class);
        // An issuer that matches nothing fails. The real issuer is quoted because it contains
        // spaces, and together with the serial it deletes the credential.
        assertEquals("FAILED", AgentStart.deliver("script certdelete -issuer X"));
        assertEquals("OK", AgentStart.deliver("script certdelete -issuer \"" + ca.getIssuer() + "\" -sn " + CA_SERIAL));
        assertFalse(storage.isCredentialInstalled(ca.getAlias()));
        // A credential installed outside the agent and recorded with NATIVE origin shows what the
        // wipe spares.
        storage.installCredential("native", Files.readAllBytes(Paths.get(CA)), CertificateType.CERT, null);
        final CertificateMetadataStore store = injector.getInstance(CertificateMetadataStore.class);
        store.saveCertificate(new CertificateMetadata("native", "01", "CN=Native", "CN=Native", new Date(0), new Date(), CertificateOrigin.NATIVE));
        // The wipe removes the managed client credential but not the native one, and empties the
        // metadata store, native record included.
        post(injector, "net.quaritor.mobicontrol.agentWipe");
        assertFalse(storage.isCredentialInstalled("Test Client_FE7A38B31EB535C2"));
        assertTrue(storage.isCredentialInstalled("native"));
        assertTrue(store.getCertificates().isEmpty());
    }

    @Test
    public void aRecordIsFoundOnlyUnderItsOwnIssuerAndKeepsItsPasswordWhenSavedAgain() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        AgentStart.deliver("script certimport " + CLIENT + " secret");
        final CertificateMetadataStore store = injector.getInstance(CertificateMetadataStore.class);
        final CertificateMetadata client = store.getCertificates().get(0);

        // Same serial, different issuer: the delete must not match, so the credential stays
        // installed.
        AgentStart.deliver("script certdelete -issuer \"CN=Other CA\" -sn " + client.getSerialNumber());
        assertTrue(injector.getInstance(CredentialStorage.class).isCredentialInstalled(client.getAlias()));
        // Saving the record again keeps the password stored at import.
        store.saveCertificate(client);
        assertEquals("secret", injector.getInstance(CertificateDataStore.class).getCertificatePassword(client));
    }

    @Test
    public void certificatesAreRestoredWhenTheStorageIsUsableAgain() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        AgentStart.deliver("script certimport " + CA);
        final CredentialStorage storage = injector.getInstance(CredentialStorage.class);
        final String alias = injector.getInstance(CertificateMetadataStore.class).getCertificates().get(0).getAlias();
        // With the credential removed directly and the device insecure, the startup post followed
        // by USER_PRESENT does not restore it.
        storage.removeCredential(alias, true);
        setDeviceSecure(false);
        post(injector, "net.quaritor.mobicontrol.lifecycle.startup");

        post(injector, "net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT");
        assertFalse(storage.isCredentialInstalled(alias));
        setDeviceSecure(true);
        // Once the device is secure, the next USER_PRESENT reinstalls the credential.
        post(injector, "net.quaritor.mobicontrol.BroadcastReceiver.USER_PRESENT");
        assertTrue(storage.isCredentialInstalled(alias));
    }

    @Test
    public void queuedWhileLockedUnderAPendingActionThatGoesOnceInstalled() {
        final Injector injector = AgentTestSupport.startedInjector();
        final PendingActionManager actions = injector.getInstance(PendingActionManager.class);
        setDeviceSecure(false);
        // An insecure device still answers OK, but the certificate is queued under one
        // INSTALL_CERTIFICATE pending action instead of being installed.
        assertEquals("OK", AgentStart.deliver("script certimport " + CA));
        final List<PendingAction> install = actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE);
        assertEquals(1, install.size());

        setDeviceSecure(true);
        // Executing the action once the device is secure installs the certificate, removes the
        // action and records the metadata.
        assertTrue(actions.execute(install.get(0)));
        assertTrue(actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty());
        assertEquals(1, injector.getInstance(CertificateMetadataStore.class).getCertificates().size());
    }

    @Test
    @Config(application = Sony.class)
    public void sonyQueuesWhileLockedAndInstallsForEachUsage() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        final PendingActionManager actions = injector.getInstance(PendingActionManager.class);
        final PendingCertificateStore pending = injector.getInstance(PendingCertificateStore.class);
        final SonyCredentialStorageManager sony = injector.getInstance(SonyCredentialStorageManager.class);
        setDeviceSecure(false);

        // The CA goes through certimport; the next statement casts the bound installer to
        // SonyCertificateManager to queue a client certificate for Wi-Fi use only.
        assertEquals("OK", AgentStart.deliver("script certimport " + CA));
        ((SonyCertificateManager) injector.getInstance(CertificateInstaller.class)).installCertificate("wifi", Files.readAllBytes(Paths.get(CLIENT)),
                CertificateType.PKCS12, "secret", "", CertificateUsage.USAGE_WIFI);
        // The two queued certificates share a single pending action.
        assertEquals(2, pending.getPendingCertificates().size());
        assertEquals(1, actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).size());
        assertFalse(sony.isCertificateInstalled("Quaritor Test CA", CertificateUsage.USAGE_VPN_AND_APPS));

        setDeviceSecure(true);
        // One execution installs both, each under its own usage: the imported CA for VPN and apps,
        // and the client for Wi-Fi but not e-mail.
        assertTrue(actions.execute(actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).get(0)));
        assertTrue(pending.getPendingCertificates().isEmpty());
        assertTrue(actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty());
        assertTrue(sony.isCertificateInstalled("Quaritor Test CA", CertificateUsage.USAGE_VPN_AND_APPS));
        final String clientAlias = "Test Client_FE7A38B31EB535C2";
        assertTrue(sony.isCertificateInstalled(clientAlias, CertificateUsage.USAGE_WIFI));
        assertFalse(sony.isCertificateInstalled(clientAlias, CertificateUsage.USAGE_EMAIL));

        final CertificateMetadata client = injector.getInstance(CertificateMetadataStore.class).findByAlias(clientAlias);
        // Reimporting by issuer and serial for another usage queues a new pending action, even on
        // a secure device, and executing it adds the VPN-and-apps usage.
        assertTrue(((SonyCertificateManager) injector.getInstance(CertificateInstaller.class)).reimportCertificate(client.getIssuer(),
                client.getSerialNumber(), CertificateUsage.USAGE_VPN_AND_APPS));
        assertTrue(actions.execute(actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).get(0)));
        assertTrue(sony.isCertificateInstalled(clientAlias, CertificateUsage.USAGE_VPN_AND_APPS));
    }

    @Test
    @Config(application = Samsung.class)
    public void samsungInstallsSilentlyAndAsksTheUserForAPkcs12() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        final Context context = RuntimeEnvironment.getApplication();
        // The agent's admin receiver is made active before importing; the CA then installs at once
        // under name_serial.
        shadowOf((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(context, AgentDeviceAdminReceiver.class));

        assertEquals("OK", AgentStart.deliver("script certimport " + CA));
        assertTrue(injector.getInstance(CredentialStorage.class).isCredentialInstalled("Quaritor Test CA_" + CA_SERIAL));
        // The trailing ui argument becomes the pending certificate's usage mode, and this import
        // is queued rather than installed.
        assertEquals("OK", AgentStart.deliver("script certimport " + CHAIN + " secret ui"));
        final PendingActionManager actions = injector.getInstance(PendingActionManager.class);
        final PendingCertificateStore pending = injector.getInstance(PendingCertificateStore.class);
        assertEquals("ui", pending.getPendingCertificates().get(0).getUsageMode());

        // This discards the activities started so far, so the next call returns the one that the
        // pending action starts.
        nextActivity();
        actions.execute(actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).get(0));
        final Intent installer = nextActivity();
        assertEquals("net.quaritor.mobicontrol.CERTIFICATE_INSTALL", installer.getAction());
        assertEquals("secret", installer.getStringExtra("password"));
        // Completing the install through the system hands over the file's exact bytes as
        // EXTRA_PKCS12, clears the queue and records the metadata.
        final Intent system = AgentStart.installThroughTheSystem(installer, true);
        assertArrayEquals(Files.readAllBytes(Paths.get(CHAIN)), system.getByteArrayExtra(KeyChain.EXTRA_PKCS12));
        assertTrue(pending.getPendingCertificates().isEmpty());
        assertTrue(actions.getPendingActionsByType(PendingActionType.INSTALL_CERTIFICATE).isEmpty());
        assertNotNull(injector.getInstance(CertificateMetadataStore.class).findByAlias("Chain Client_5EED"));
    }

    @Test
    @Config(application = Zebra.class)
    public void zebraListsTheSymbolStoreAndUnlocksAtBoot() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        // A CA is placed straight into the store that CertInstaller manages, then read back by the
        // lister.
        CertInstaller.getInstanceBlocking(RuntimeEnvironment.getApplication(), 0)
                .installCACertificate("ca", Files.readAllBytes(Paths.get("start/certs/ca.der")), "KeyStore");
        assertEquals(CA_SERIAL, injector.getInstance(ZebraCertificateMetadataLister.class).getCertificates().get(0).getSerialNumber());
        // Building the snapshot copies the listed certificate into the metadata store on the
        // executor, hence the wait on an empty task.
        injector.getInstance(SnapshotBuilder.class).build(false);
        injector.getInstance(ExecutorService.class).submit(() -> { }).get();
        assertEquals(CA_SERIAL, injector.getInstance(CertificateMetadataStore.class).getCertificates().get(0).getSerialNumber());

        assertEquals("OK", AgentStart.deliver("script certimport " + CA));
        // An import on this profile opens the CERTIFICATE_INSTALL activity.
        assertEquals("net.quaritor.mobicontrol.CERTIFICATE_INSTALL", nextActivity().getAction());
        setDeviceSecure(false);
        // After a boot with an insecure device, the agent asks for a new password.
        AgentStart.deliver("broadcast android.intent.action.BOOT_COMPLETED");
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextActivity().getAction());
    }

    @Test
    @Config(application = AgentTestSupport.Generic.class)
    public void genericStorageQueuesHandsTheCertificateToTheSystemAndRecordsItOnceInstalled() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();

        // The generic profile hands the PKCS#12 to the CERTIFICATE_INSTALL activity, keeps the key
        // bytes in the pending store and lists nothing yet.
        assertEquals("OK", AgentStart.deliver("script certimport " + CLIENT + " secret"));
        final Intent install = nextActivity();
        assertEquals("net.quaritor.mobicontrol.CERTIFICATE_INSTALL", install.getAction());
        assertEquals("PKCS12", install.getStringExtra("type"));
        final PendingCertificateStore pending = injector.getInstance(PendingCertificateStore.class);
        assertTrue(pending.getPendingCertificates().get(0).getKeyBytes().length > 0);
        assertTrue(injector.getInstance(CertificateSnapshotProvider.class).getCertificates().isEmpty());

        // After the system install the queue is empty, the certificate is listed, and the stored
        // content matches the file byte for byte.
        AgentStart.installThroughTheSystem(install, true);
        assertTrue(pending.getPendingCertificates().isEmpty());
        final CertificateMetadata listed = injector.getInstance(CertificateSnapshotProvider.class).getCertificates().get(0);
        assertArrayEquals(Files.readAllBytes(Paths.get(CLIENT)), injector.getInstance(CertificateDataStore.class).getCertificateContent(
                injector.getInstance(CertificateMetadataStore.class).findByIssuerAndSerial(listed.getIssuer(), listed.getSerialNumber())));
    }

    @Test
    @Config(application = Afw.class)
    public void afwInstallsThroughDevicePolicyAndRemembersAliases() {
        final Injector injector = AgentTestSupport.startedInjector();

        assertEquals("OK", AgentStart.deliver("script certimport " + CA));
        assertEquals("OK", AgentStart.deliver("script certimport " + CLIENT + " secret"));
        // A fresh AfwCertAliasStore built from the context sees the aliases the imports stored.
        final AfwCertAliasStore aliases = new AfwCertAliasStore(RuntimeEnvironment.getApplication());
        assertTrue(aliases.hasAlias("Quaritor Test CA_" + CA_SERIAL));
        assertTrue(aliases.hasAlias("Test Client_FE7A38B31EB535C2"));
        // With true, the snapshot key is CERT1 rather than CERT_1.
        assertTrue(injector.getInstance(SnapshotBuilder.class).build(true).get("CERT1").contains("Test Client"));
        assertEquals("OK", AgentStart.deliver("script certdelete -issuer \"" + injector.getInstance(CertificateMetadataStore.class)
                .findByAlias("Quaritor Test CA_" + CA_SERIAL).getIssuer() + "\" -sn " + CA_SERIAL));
        assertFalse(new AfwCertAliasStore(RuntimeEnvironment.getApplication()).hasAlias("Quaritor Test CA_" + CA_SERIAL));

        // With certificate storage disabled, the same import fails.
        injector.getInstance(CertificateStorageToggle.class).setEnabled(false);
        assertEquals("FAILED", AgentStart.deliver("script certimport " + CA));
    }

    @Test
    @Config(application = Knox.class)
    public void knoxPoliciesApplyFromSettings() throws Exception {
        AgentTestSupport.startedInjector();
        // The trusted-certificate setting takes the DER file as Base64 without line breaks,
        // alongside TrustedCount 1.
        final String der = android.util.Base64.encodeToString(Files.readAllBytes(Paths.get("start/certs/ca.der")), android.util.Base64.NO_WRAP);
        AgentStart.deliver("setting KnoxCertPolicy TrustedCount 1");
        AgentStart.deliver("setting KnoxCertPolicy Trusted1 " + der);
        AgentStart.deliver("setting KnoxCertRevocation Packages com.mail, com.browser");
        AgentStart.deliver("setting KnoxCertRevocation RevocationCheck true");

        assertEquals("OK", AgentStart.deliver("script apply KnoxCertPolicy"));
        assertEquals("OK", AgentStart.deliver("script apply KnoxCertRevocation"));
        // An unknown policy name fails.
        assertEquals("FAILED", AgentStart.deliver("script apply NoSuchPolicy"));
        final CertificatePolicy policy = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication()).getCertificatePolicy();
        assertEquals(1, policy.getTrustedCertificates().size());
        // com.browser follows a comma and a space in the setting yet is matched, and OCSP checking
        // stays off for com.mail.
        assertTrue(policy.isRevocationCheckEnabled("com.browser"));
        assertFalse(policy.isOcspCheckEnabled("com.mail"));
        // The __knox_cert script's output ends with the trusted CA's serial.
        assertTrue(AgentStart.deliver("script __knox_cert").endsWith(CA_SERIAL));
    }
}
