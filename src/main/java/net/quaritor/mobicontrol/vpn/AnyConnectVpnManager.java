/*
 * AnyConnect variant of the Samsung generic VPN manager. It passes all its injected collaborators
 * to the superclass unchanged and supplies only the AnyConnect package name.
 */
package net.quaritor.mobicontrol.vpn;

import android.content.Context;

import com.google.inject.Inject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import net.quaritor.mobicontrol.certificate.CertificateDataStore;
import net.quaritor.mobicontrol.certificate.CertificateMetadataStore;
import net.quaritor.mobicontrol.knox.container.KnoxApplicationPolicyManager;
import net.quaritor.mobicontrol.logging.Logger;
import net.quaritor.mobicontrol.vpn.netmotion.model.ProfileMapper;

/**
 * The vendor VPN client the Samsung generic VPN code serves: Cisco AnyConnect, whose client
 * certificates the Samsung certificate installer also keeps.
 */
public class AnyConnectVpnManager extends AbstractSamsungGenericVpnManager {
    /**
     * Package name of the Cisco AnyConnect client app.
     */
    public static final String PACKAGE_NAME = "com.cisco.anyconnect.vpn.android.avf";

    @Inject
    public AnyConnectVpnManager(final Context context, final EnterpriseKnoxManager knoxManager,
                                final KnoxApplicationPolicyManager applicationPolicyManager, final ProfileMapper profileMapper,
                                final CertificateMetadataStore certificateStore, final CertificateDataStore certificateConverter,
                                final VpnErrorMessages errorFormatter, final Logger logger) {
        // Arguments reach the superclass in the order they arrive, so a change to the superclass
        // constructor must be matched here.
        super(context, knoxManager, applicationPolicyManager, profileMapper, certificateStore, certificateConverter, errorFormatter, logger);
    }

    @Override
    protected String getPackageName() {
        // Answers the superclass's getPackageName hook with the fixed AnyConnect package.
        return PACKAGE_NAME;
    }
}
