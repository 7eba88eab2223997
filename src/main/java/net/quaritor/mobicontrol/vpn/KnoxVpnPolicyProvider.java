/*
 * Supplies the device's EnterpriseVpnPolicy as a Guava Optional, which is absent when the device
 * manager returns null or lacks the method.
 */
package net.quaritor.mobicontrol.vpn;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.EnterpriseVpnPolicy;
import android.util.Log;

import com.google.common.base.Optional;
import com.google.inject.Inject;

import org.jetbrains.annotations.NotNull;

public class KnoxVpnPolicyProvider {

    private final EnterpriseDeviceManager enterpriseDeviceManager;

    @Inject
    KnoxVpnPolicyProvider(final EnterpriseDeviceManager enterpriseDeviceManager) {
        this.enterpriseDeviceManager = enterpriseDeviceManager;
    }

    @NotNull
    public Optional<EnterpriseVpnPolicy> getVpnPolicy() {
        try {
            // NoSuchMethodError is caught, so a device manager without getEnterpriseVpnPolicy
            // yields an absent value and a debug log instead of an error.
            return Optional.fromNullable(enterpriseDeviceManager.getEnterpriseVpnPolicy());
        } catch (NoSuchMethodError e) {
            Log.d("soti", "[SamsungCoreMdmV2Module] failed to bind EnterpriseVpnPolicy.class: " + e);
            return Optional.absent();
        }
    }
}
