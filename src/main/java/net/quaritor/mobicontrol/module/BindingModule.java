/*
 * Gives feature modules map binders for the agent's shared command, snapshot, pending-action and
 * VPN maps. Guice merges map binders with the same key and value types into one map, so entries
 * from every module end up together; a key added twice makes injector creation fail unless
 * duplicates are permitted.
 */
package net.quaritor.mobicontrol.module;

import com.google.inject.AbstractModule;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.pendingaction.PendingActionType;
import net.quaritor.mobicontrol.pendingaction.PendingActionWorker;
import net.quaritor.mobicontrol.script.ApplyCommand;
import net.quaritor.mobicontrol.script.ScriptCommand;
import net.quaritor.mobicontrol.snapshot.SnapshotItem;
import net.quaritor.mobicontrol.vpn.ProfileProvider;
import net.quaritor.mobicontrol.vpn.VpnBindingKey;
import net.quaritor.mobicontrol.vpn.reader.VpnClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.VpnProtocolSettingsReader;

/**
 * A module that adds to the agent's shared maps. Every module that uses a map adds to the same
 * one: a map binder is made on first use from this module's binder, unless one was handed in.
 */
public abstract class BindingModule extends AbstractModule {
    /**
     * Cached VPN binders, so repeated calls within this module reuse one binder; the setters let a
     * caller hand in one to use instead.
     */
    private MapBinder<VpnBindingKey, ProfileProvider> vpnPolicyManagerBinder;
    private MapBinder<String, VpnClientSettingsReader> vpnClientSettingsReaderBinder;
    private MapBinder<String, VpnProtocolSettingsReader> vpnProtocolSettingsReaderBinder;

    /**
     * A new map binder on each call; binder() is only usable while configure runs, so these
     * getters must be called from configure.
     */
    public MapBinder<String, ScriptCommand> getScriptCommandBinder() {
        return MapBinder.newMapBinder(binder(), String.class, ScriptCommand.class);
    }

    public MapBinder<String, ApplyCommand> getApplyCommandBinder() {
        return MapBinder.newMapBinder(binder(), String.class, ApplyCommand.class);
    }

    public MapBinder<String, SnapshotItem> getSnapshotItemBinder() {
        return MapBinder.newMapBinder(binder(), String.class, SnapshotItem.class);
    }

    public MapBinder<PendingActionType, PendingActionWorker> getPendingActionWorkerBinder() {
        return MapBinder.newMapBinder(binder(), PendingActionType.class, PendingActionWorker.class);
    }

    public MapBinder<VpnBindingKey, ProfileProvider> getVpnPolicyManagerBinder() {
        // Created lazily from this module's binder on first use.
        if (vpnPolicyManagerBinder == null) {
            vpnPolicyManagerBinder = MapBinder.newMapBinder(binder(), VpnBindingKey.class, ProfileProvider.class);
        }
        return vpnPolicyManagerBinder;
    }

    /**
     * Set before the getter's first call, this binder is used instead of a new one; set later, it
     * replaces the cached one for later calls.
     */
    public void setVpnPolicyManagerBinder(final MapBinder<VpnBindingKey, ProfileProvider> binder) {
        vpnPolicyManagerBinder = binder;
    }

    public MapBinder<String, VpnClientSettingsReader> getVpnClientSettingsReaderBinder() {
        if (vpnClientSettingsReaderBinder == null) {
            vpnClientSettingsReaderBinder = MapBinder.newMapBinder(binder(), String.class, VpnClientSettingsReader.class);
        }
        return vpnClientSettingsReaderBinder;
    }

    public void setVpnClientSettingsReaderBinder(final MapBinder<String, VpnClientSettingsReader> binder) {
        vpnClientSettingsReaderBinder = binder;
    }

    public MapBinder<String, VpnProtocolSettingsReader> getVpnProtocolSettingsReaderBinder() {
        if (vpnProtocolSettingsReaderBinder == null) {
            vpnProtocolSettingsReaderBinder = MapBinder.newMapBinder(binder(), String.class, VpnProtocolSettingsReader.class);
        }
        return vpnProtocolSettingsReaderBinder;
    }

    public void setVpnProtocolSettingsReaderBinder(final MapBinder<String, VpnProtocolSettingsReader> binder) {
        vpnProtocolSettingsReaderBinder = binder;
    }
}
