/*
 * Tests that the "apply vpn" script command writes VPN profiles from the VPN settings section to
 * the right device API. The Knox-profile test covers the premium policy, the generic policy inside
 * a container, and error reports sent to the server for bad profiles. It also checks that
 * container profiles are removed when the count shrinks. The Afw-profile test covers saving
 * through MobilityClientService only once its client package is installed, and replacing those
 * profiles on a second apply. The LG-profile test covers the LGMDMManager calls. The helpers store
 * each profile field as a numbered setting and put certificates into the agent's stores before
 * applying.
 */
package net.quaritor.mobicontrol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.google.inject.Injector;
import com.lge.mdm.LGMDMManager;
import com.nmwco.mobility.client.sdk.profile.ManagedProfile;
import com.nmwco.mobility.client.sdk.service.MobilityClientService;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.enterprise.knox.EnterprisePremiumVpnConnection;
import com.sec.enterprise.knox.EnterprisePremiumVpnPolicy;
import com.sec.enterprise.knox.GenericVpnPolicy;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import net.quaritor.mobicontrol.certificate.CertificateDataStore;
import net.quaritor.mobicontrol.certificate.CertificateMetadata;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.certificate.CertificateUtils;
import net.quaritor.mobicontrol.ds.message.DsMessage;
import net.quaritor.mobicontrol.messagebus.Message;
import net.quaritor.mobicontrol.vpn.AnyConnectVpnManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = VpnJobsTest.Knox.class)
public class VpnJobsTest {
    /**
     * Passwords are stored Base64 encoded; the tests expect the providers to receive the decoded
     * "s3cret".
     */
    private static final String PASSWORD = Base64.encodeToString("s3cret".getBytes(), Base64.NO_WRAP);

    public static class Knox extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "SAMSUNG SAMSUNG_KNOX2 23";
        }
    }

    public static class Afw extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "GOOGLE AFW_MANAGED_DEVICE 28";
        }
    }

    public static class Lg extends AgentStart.DeviceApplication {
        @Override
        protected String profile() {
            return "LG LG_MDM2 21";
        }
    }

    /**
     * Writes one profile as settings whose keys carry index i, e.g. "Name0", "Host0". The host is
     * made from the lower-cased name, so "Office" gets "office.example.com".
     */
    private static void profile(final int i, final String name, final String client, final String type, final String... more) {
        AgentStart.deliver("setting VPN Name" + i + " " + name);
        AgentStart.deliver("setting VPN Client" + i + " " + client);
        AgentStart.deliver("setting VPN Type" + i + " " + type);
        AgentStart.deliver("setting VPN Host" + i + " " + name.toLowerCase() + ".example.com");
        AgentStart.deliver("setting VPN User" + i + " bob");
        AgentStart.deliver("setting VPN Password" + i + " " + PASSWORD);
        // Extra fields come as key/value pairs, so an even-length array is assumed; an odd length
        // would read past its end.
        for (int k = 0; k < more.length; k += 2) {
            AgentStart.deliver("setting VPN " + more[k] + i + " " + more[k + 1]);
        }
    }

    /** Applies as the start runs a script line: on a worker thread, while the main looper delivers broadcasts. */
    private static String applyVpn() {
        return AgentStart.deliver("script apply vpn");
    }

    /**
     * Parses the metadata first (null password for the PEM, "secret" for the PKCS#12), then saves
     * the metadata and the bytes, so profiles can name the certificate by issuer and serial.
     */
    private static CertificateMetadata storeCertificate(final Injector injector, final String file, final String password) throws Exception {
        final byte[] data = Files.readAllBytes(Paths.get(file));
        final CertificateMetadata metadata = CertificateUtils.parseMetadata(data, password).get();
        injector.getInstance(CertificateMetadataStore.class).saveCertificate(metadata);
        injector.getInstance(CertificateDataStore.class).updateCertificate(metadata, data, password);
        return metadata;
    }

    @Test
    public void knoxProfilesReachTheirProvidersAndContainerProfilesAreCleanedUp() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        final List<Message> server = AgentTestSupport.record(DsMessage.DESTINATION);
        final EnterpriseKnoxManager knox = EnterpriseKnoxManager.getInstance(RuntimeEnvironment.getApplication());
        // Puts the client package into container 100. Settings at 313–315 map the backend id
        // "work" to native id 100, which is how "Container work" reaches container 100.
        knox.addContainerPackage(100, AnyConnectVpnManager.PACKAGE_NAME);
        AgentStart.deliver("setting KnoxContainers Count 1");
        AgentStart.deliver("setting KnoxContainers BackendId0 work");
        AgentStart.deliver("setting KnoxContainers NativeId0 100");
        final CertificateMetadata ca = storeCertificate(injector, "start/certs/ca.pem", null);
        final CertificateMetadata user = storeCertificate(injector, "start/certs/client.p12", "secret");
        AgentStart.deliver("setting VPN Count 6");
        profile(0, "Office", "K", "premium", "CaCertIssuer", ca.getIssuer(), "CaCertSerial", ca.getSerialNumber(), "IkeVersion", "2");
        profile(1, "Lab", "D", "A", "Container", "work", "UserCertIssuer", user.getIssuer(), "UserCertSerial", user.getSerialNumber());
        // Profiles 2–5 each fail in a different way: client X, a password that is not Base64, no
        // host or credentials, and a user certificate that was never stored. Each must produce its
        // own server message while the rest still apply.
        profile(2, "Broken", "X", "premium");
        profile(3, "Cafe", "K", "premium", "Password", "not*base64");
        for (final String noHost : new String[]{"Name4 Depot", "Client4 D", "Type4 A", "Container4 work"}) {
            AgentStart.deliver("setting VPN " + noHost);
        }
        profile(5, "Annex", "D", "A", "Container", "work", "UserCertIssuer", "CN=Nobody", "UserCertSerial", "01");

        final long started = System.currentTimeMillis();
        assertEquals("OK", applyVpn());
        // The apply must end once the bind result arrives, well inside 4 s, and not by waiting out
        // a timeout.
        assertTrue("the bind result ends the wait", System.currentTimeMillis() - started < 4000);
        final EnterprisePremiumVpnPolicy premium = knox.getEnterprisePremiumVpnPolicy();
        final EnterprisePremiumVpnConnection office = premium.getEnterprisePremiumVpnConnection("key_vpn", "Office");
        assertEquals("office.example.com", office.host);
        assertEquals("s3cret", office.password);
        assertEquals(2, office.ikeVersion);
        // The CA certificate sent to the premium policy must be the file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("start/certs/ca.pem")), premium.getCertificate("key_vpn", "Office", "ca"));
        final GenericVpnPolicy lab = knox.getGenericVpnPolicy(AnyConnectVpnManager.PACKAGE_NAME, 100);
        // The state string shows that the profile was activated with a user certificate inside
        // container 100.
        assertEquals("active+user+container 100", lab.getState("Lab"));
        assertTrue(lab.getVpnProfile("Lab").contains("\"password\":\"s3cret\""));
        assertTrue(server.stream().anyMatch(m -> m.getExtras().getString(DsMessage.TEXT).contains("Broken")));
        assertTrue(server.stream().anyMatch(m -> m.getExtras().getString(DsMessage.TEXT).equals("failed to decrypt password.")));
        assertTrue(server.stream().anyMatch(m -> m.getExtras().getString(DsMessage.TEXT).contains("Depot could not be created: The profile has invalid parameters")));
        assertTrue(server.stream().anyMatch(m -> m.getExtras().getString(DsMessage.TEXT).contains("user certificate of VPN profile Annex")));

        // Shrinking the count to 1 means profiles 1–5 are no longer configured. The container
        // profile "Lab" must be deleted, while "Office" at index 0 stays.
        AgentStart.deliver("setting VPN Count 1");
        assertEquals("OK", applyVpn());
        assertNull(lab.getVpnProfile("Lab"));
        assertNotNull(premium.getEnterprisePremiumVpnConnection("key_vpn", "Office"));
    }

    @Test
    @Config(application = Afw.class)
    public void netMotionProfilesAreSavedReplacedAndOnlyOfferedWithTheClient() throws Exception {
        final Injector injector = AgentTestSupport.startedInjector();
        final List<Message> server = AgentTestSupport.record(DsMessage.DESTINATION);
        AgentStart.deliver("setting VPN Count 2");
        profile(0, "Roam", "N", "N", "Domain", "corp", "EapHostSuffix", "corp.example.com", "EapValidate", "true", "Logging", "true");
        profile(1, "Field", "D", "J");

        assertEquals("OK", applyVpn());
        // Without the client package installed, the apply still returns OK but reports to the
        // server that the client is not available.
        assertTrue(server.get(0).getExtras().getString(DsMessage.TEXT).contains("not available"));

        final PackageInfo client = new PackageInfo();
        client.packageName = "com.nmwco.mobility.client";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(client);
        // Applying twice must replace the saved profiles rather than append them, so there are
        // still 2, in settings order.
        assertEquals("OK", applyVpn());
        assertEquals("OK", applyVpn());
        final List<ManagedProfile> saved = injector.getInstance(MobilityClientService.class).getConfigurations();
        assertEquals(2, saved.size());
        assertEquals("field.example.com", saved.get(1).getServerAddress());
        final ManagedProfile roam = saved.get(0);
        assertEquals("roam.example.com", roam.getServerAddress());
        assertEquals("s3cret", roam.getPassword());
        assertEquals("corp", roam.getDomain());
        assertEquals("corp.example.com", roam.getEapHostSuffix());
        assertTrue(roam.getEapValidate() && roam.getDebugLogging());
    }

    @Test
    @Config(application = Lg.class)
    public void lgProfilesGoThroughTheLgApi() throws Exception {
        AgentTestSupport.startedInjector();
        AgentStart.deliver("setting VPN Count 2");
        profile(0, "Branch", "D", "L", "Data", "{\"type\":\"pptp\"}");
        // "Enabled" false on a profile must make LGMDMManager report that VPN is not allowed.
        profile(1, "Switch", "D", "P", "Enabled", "false");

        assertEquals("OK", applyVpn());
        final Context context = RuntimeEnvironment.getApplication();
        final LGMDMManager lg = LGMDMManager.getInstance(context);
        assertEquals("{\"type\":\"pptp\"}", lg.getVpnProfile(null, "Branch"));
        assertFalse(lg.getAllowVpn(null));
    }
}
