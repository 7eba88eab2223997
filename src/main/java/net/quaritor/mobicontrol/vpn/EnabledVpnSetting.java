/*
 * Immutable profile setting that carries a single enabled flag and passes its own type key to the
 * base class.
 */
package net.quaritor.mobicontrol.vpn;

public class EnabledVpnSetting extends VpnProfileBase {

    public static final String TYPE_KEY = "P";

    private final boolean enabled;

    public EnabledVpnSetting(final boolean enabled) {
        super(TYPE_KEY);
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
