/*
 * Gives each BindingModule its map binders for providers, client readers and protocol readers;
 * modules of any other type are left untouched.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.multibindings.MapBinder;

import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.module.ModuleVisitor;
import net.quaritor.mobicontrol.vpn.reader.VpnClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.VpnProtocolSettingsReader;

/**
 * Hands every binding module the VPN map binders of the composite's binder before it is
 * installed, so that all VPN modules add to the same three maps.
 */
public class VpnModuleVisitor implements ModuleVisitor {
    @Override
    public void visit(final Module module, final Binder binder) {
        if (module instanceof BindingModule) {
            final BindingModule bindingModule = (BindingModule) module;
            // newMapBinder with the same key and value types on one binder contributes to a single
            // map, so entries from every visited module end up together in the injected Map.
            bindingModule.setVpnPolicyManagerBinder(MapBinder.newMapBinder(binder, VpnBindingKey.class, ProfileProvider.class));
            bindingModule.setVpnClientSettingsReaderBinder(MapBinder.newMapBinder(binder, String.class, VpnClientSettingsReader.class));
            bindingModule.setVpnProtocolSettingsReaderBinder(MapBinder.newMapBinder(binder, String.class, VpnProtocolSettingsReader.class));
        }
    }
}
