/*
 * Guice certificate feature for Google devices at API level N or later in managed-profile or
 * managed-device mode. configureStorage binds both the credential storage and the storage toggle
 * to the single AfwCredentialStorageManager instance.
 */
package net.quaritor.mobicontrol.certificate;

import android.os.Build;

import javax.inject.Singleton;

import net.quaritor.mobicontrol.agent.DeviceModel;
import net.quaritor.mobicontrol.agent.Vendor;
import net.quaritor.mobicontrol.module.ApiLevelFilter;
import net.quaritor.mobicontrol.module.DeviceModelFilter;
import net.quaritor.mobicontrol.module.FeatureModule;
import net.quaritor.mobicontrol.module.VendorFilter;

@FeatureModule("certificate")
@ApiLevelFilter(min = Build.VERSION_CODES.N)
@DeviceModelFilter({DeviceModel.AFW_MANAGED_PROFILE, DeviceModel.AFW_MANAGED_DEVICE})
@VendorFilter(Vendor.GOOGLE)
public class CertificateModule extends BaseCertificateModule {

    @Override
    protected void configureStorage() {
        // Both keys lead to the one manager, a singleton, so the toggle switches the storage.
        bind(CredentialStorage.class).to(AfwCredentialStorageManager.class).in(Singleton.class);
        bind(CertificateStorageToggle.class).to(AfwCredentialStorageManager.class).in(Singleton.class);
    }
}
