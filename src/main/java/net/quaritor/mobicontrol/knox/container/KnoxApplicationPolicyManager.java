/*
 * Asks Knox, through EnterpriseKnoxManager for this context, which packages are installed in a
 * container.
 */
package net.quaritor.mobicontrol.knox.container;

import android.content.Context;

import com.google.inject.Inject;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.util.List;

/**
 * The applications installed in a Knox container.
 */
public class KnoxApplicationPolicyManager {
    private final Context context;

    @Inject
    public KnoxApplicationPolicyManager(final Context context) {
        this.context = context;
    }

    public List<String> getInstalledPackages(final int containerId) {
        // The id is an int, matching KnoxContainer's nativeId rather than its string backendId.
        return EnterpriseKnoxManager.getInstance(context).getInstalledPackages(containerId);
    }
}
