// Stand-in for Samsung Knox's EnterpriseDeviceManager (a device service, not to be had here): it hands out
// the policy objects that the agent's Samsung modules bind. A device host registers it as the
// "enterprise_policy" system service.
package android.app.enterprise;

import android.content.Context;

import com.sec.enterprise.firewall.Firewall;

public class EnterpriseDeviceManager {
    private final DateTimePolicy dateTimePolicy = new DateTimePolicy();
    private final EmailPolicy emailPolicy = new EmailPolicy();
    private final Firewall firewall = new Firewall();
    private final SecurityPolicy securityPolicy = new SecurityPolicy();
    private final EnterpriseVpnPolicy enterpriseVpnPolicy = new EnterpriseVpnPolicy();
    private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();

    /**
     * The context is ignored here; Knox's EnterpriseDeviceManager uses it to reach the enterprise
     * policy system service.
     */
    public EnterpriseDeviceManager(Context context) {
    }

    public DateTimePolicy getDateTimePolicy() {
        return dateTimePolicy;
    }

    public EmailPolicy getEmailPolicy() {
        return emailPolicy;
    }

    public Firewall getFirewall() {
        return firewall;
    }

    public SecurityPolicy getSecurityPolicy() {
        return securityPolicy;
    }

    public EnterpriseVpnPolicy getEnterpriseVpnPolicy() {
        return enterpriseVpnPolicy;
    }

    public ApplicationPolicy getApplicationPolicy() {
        return applicationPolicy;
    }
}
