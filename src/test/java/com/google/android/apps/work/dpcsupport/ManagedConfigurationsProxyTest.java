/*
 * Checks that ManagedConfigurationsProxyService applies an application-restrictions message only
 * under three conditions. The sender's uid must map to the Play Store package. That package's
 * signature must equal Constants.PLAY_STORE_DEBUG_KEY. The proxy must be enabled through
 * DpcSupport. Each message sets "server" for one app; reading the key back shows whether the
 * message took effect.
 */
package com.google.android.apps.work.dpcsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManagedConfigurationsProxyTest {

    private static final int PLAY_STORE_UID = 10042;
    private static final int OTHER_UID = 10043;

    private final Application context = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(context, "Admin");
    private final DevicePolicyManager dpm =
            (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final DpcSupport dpcSupport = new DpcSupport(context, admin, new ManualScheduler());
    /**
     * The binder returned by onBind; messages sent through a Messenger on it reach the service's
     * handler.
     */
    private IBinder proxy;

    @Before
    public void setUp() {
        shadowOf(dpm).setDeviceOwner(admin);
        playStoreSignedWith(Constants.PLAY_STORE_DEBUG_KEY);
        // Two distinct uids are mapped to package names, so the sender's identity comes only from
        // the calling uid that send sets.
        shadowOf(context.getPackageManager()).setNameForUid(PLAY_STORE_UID, "com.android.vending");
        shadowOf(context.getPackageManager()).setNameForUid(OTHER_UID, "com.example.other");
        proxy = Robolectric.setupService(ManagedConfigurationsProxyService.class).onBind(new Intent());
    }

    private void playStoreSignedWith(Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.vending";
        info.signatures = new Signature[] {signature};
        // Installing the package again with another signature replaces what the package manager
        // reports, which the second test uses to switch keys.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /** Sends {@code value} for package "com.example.app" as {@code uid}; returns what is set. */
    private String send(int uid, String value) throws Exception {
        Bundle restrictions = new Bundle();
        restrictions.putString("server", value);
        Message message = Message.obtain();
        message.getData().putString(ManagedConfigurationsProxyHandler.KEY_PACKAGE_NAME, "com.example.app");
        message.getData().putBundle(
                ManagedConfigurationsProxyHandler.KEY_APPLICATION_RESTRICTIONS, restrictions);
        // The handler reads the sender from the calling uid, so this must be set before the
        // message is sent.
        ShadowBinder.setCallingUid(uid);
        new Messenger(proxy).send(message);
        // Delivery goes through the main looper. Idling it makes the handler finish before the
        // value is read back.
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when the message was ignored, because nothing then sets "server" for the
        // app.
        return dpm.getApplicationRestrictions(admin, "com.example.app").getString("server");
    }

    @Test
    public void playStoreMessageSetsApplicationRestrictions() throws Exception {
        dpcSupport.enableManagedConfigurationsProxy();

        assertEquals("a", send(PLAY_STORE_UID, "a"));
    }

    @Test
    public void otherSendersWrongSignatureAndDisabledProxyAreIgnored() throws Exception {
        dpcSupport.enableManagedConfigurationsProxy();
        // Each step returns null only if its message was dropped, since no earlier step sets a
        // value that could hide the outcome.
        assertNull(send(OTHER_UID, "other"));

        playStoreSignedWith(new Signature(new byte[] {1}));
        assertNull(send(PLAY_STORE_UID, "unsigned"));

        // The correct key is restored first, so in the last step only the disabled proxy can cause
        // the message to be dropped.
        playStoreSignedWith(Constants.PLAY_STORE_DEBUG_KEY);
        dpcSupport.disableManagedConfigurationsProxy();
        assertNull(send(PLAY_STORE_UID, "disabled"));
    }
}
