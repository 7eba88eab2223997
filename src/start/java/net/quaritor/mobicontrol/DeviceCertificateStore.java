/*
 * Robolectric shadow that records the CA certificates and key-pair aliases installed through
 * DevicePolicyManager, so tests can install, list and remove them. Certificates are kept as copied
 * byte arrays and matched by content, while key pairs are tracked only by alias. No method reads
 * the admin component.
 */
package net.quaritor.mobicontrol;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDevicePolicyManager;

/**
 * The device's part of DevicePolicyManager's certificate calls, which Robolectric leaves to the
 * system: the device keeps the CA certificates and key pairs its owner installs.
 */
@Implements(DevicePolicyManager.class)
public class DeviceCertificateStore extends ShadowDevicePolicyManager {
    private final List<byte[]> caCertificates = new ArrayList<>();
    private final Set<String> keyPairs = new HashSet<>();

    @Implementation
    protected boolean installCaCert(final ComponentName admin, final byte[] certificate) {
        // Removing first keeps one entry per distinct content, so installing the same bytes twice
        // leaves one entry.
        uninstallCaCert(admin, certificate);
        // The clone keeps later changes to the caller's array out of the store, and add on a list
        // always returns true.
        return caCertificates.add(certificate.clone());
    }

    @Implementation
    protected void uninstallCaCert(final ComponentName admin, final byte[] certificate) {
        // Arrays.equals compares content, since equals on byte[] compares identity.
        caCertificates.removeIf(installed -> Arrays.equals(installed, certificate));
    }

    @Implementation
    protected List<byte[]> getInstalledCaCerts(final ComponentName admin) {
        // Callers get a new list, so adding to or removing from it leaves the store unchanged.
        return new ArrayList<>(caCertificates);
    }

    @Implementation
    protected boolean installKeyPair(final ComponentName admin, final PrivateKey key, final Certificate[] chain,
                                     final String alias, final boolean requestAccess) {
        // Only the alias is kept, and the key and chain are dropped; reinstalling an alias still
        // returns true and leaves one entry.
        keyPairs.add(alias);
        return true;
    }

    @Implementation
    protected boolean removeKeyPair(final ComponentName admin, final String alias) {
        // Returns false when the alias was never installed or was already removed.
        return keyPairs.remove(alias);
    }
}
