/*
 * Both methods return Bundles. ChromeRestrictionManager reads only getRestrictions and merges it
 * into Chrome's stored restrictions.
 */
package net.quaritor.mobicontrol.chrome;

import android.os.Bundle;

/**
 * A part of Chrome's managed configuration: the restrictions the settings give, and the ones that
 * stand when nothing is set.
 */
public interface RestrictionProvider {
    Bundle getRestrictions();

    Bundle getDefaultRestrictions();
}
