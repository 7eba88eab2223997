/*
 * Decides whether a given component is blocked from launching.
 */
package net.quaritor.mobicontrol.appcontrol.blacklist.manual;

import android.content.ComponentName;

public interface ApplicationBlockChecker {
    boolean isBlocked(ComponentName component);
}
