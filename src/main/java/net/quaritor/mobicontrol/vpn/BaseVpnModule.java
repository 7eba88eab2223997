/*
 * Binds the shared VPN pieces: the settings storage, the processor, the "vpn" apply command, and
 * the NetMotion client and its readers. These fill three map bindings keyed by client or protocol
 * type. configure fixes the order: storage, the overridable core, processor and command, the
 * default reader, then the NetMotion bindings. Subclasses can change only configureCore;
 * everything else is fixed here.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Singleton;
import com.google.inject.multibindings.MapBinder;
import com.nmwco.mobility.client.sdk.service.MobilityClientService;

import net.quaritor.mobicontrol.configuration.ConfigurationProcessor;
import net.quaritor.mobicontrol.module.BindingModule;
import net.quaritor.mobicontrol.vpn.reader.DefaultClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.NetMotionClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.NetMotionProtocolSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.VpnClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.VpnProtocolSettingsReader;

/**
 * The three MapBinders are injected through setters and must be set before configure runs. Until
 * then the getters return null, and addBinding would throw a NullPointerException.
 */
abstract class BaseVpnModule extends BindingModule {

    /**
     * Maps a VpnBindingKey, built here from a client type and a protocol type, to the
     * ProfileProvider that serves it.
     */
    private MapBinder<VpnBindingKey, ProfileProvider> vpnPolicyManagerBinder;
    /**
     * Client settings readers, keyed by client type.
     */
    private MapBinder<String, VpnClientSettingsReader> clientSettingsReaderBinder;
    /**
     * Protocol settings readers, keyed by protocol type.
     */
    private MapBinder<String, VpnProtocolSettingsReader> protocolSettingsReaderBinder;

    @Override
    public MapBinder<VpnBindingKey, ProfileProvider> getVpnPolicyManagerBinder() {
        return vpnPolicyManagerBinder;
    }

    @Override
    public void setVpnPolicyManagerBinder(MapBinder<VpnBindingKey, ProfileProvider> vpnPolicyManagerBinder) {
        this.vpnPolicyManagerBinder = vpnPolicyManagerBinder;
    }

    @Override
    public MapBinder<String, VpnClientSettingsReader> getVpnClientSettingsReaderBinder() {
        return clientSettingsReaderBinder;
    }

    @Override
    public void setVpnClientSettingsReaderBinder(MapBinder<String, VpnClientSettingsReader> vpnSettingsReaderBinder) {
        this.clientSettingsReaderBinder = vpnSettingsReaderBinder;
    }

    @Override
    public MapBinder<String, VpnProtocolSettingsReader> getVpnProtocolSettingsReaderBinder() {
        return protocolSettingsReaderBinder;
    }

    @Override
    public void setVpnProtocolSettingsReaderBinder(MapBinder<String, VpnProtocolSettingsReader> vpnSettingsReaderForProtocolBinder) {
        this.protocolSettingsReaderBinder = vpnSettingsReaderForProtocolBinder;
    }

    @Override
    protected void configure() {
        bind(VpnSettingsStorage.class).in(Singleton.class);
        // The Vpn-annotated ConfigurationProcessor below links to VpnProcessor, so it gets
        // whatever configureCore binds for VpnProcessor.
        configureCore();
        // The Vpn annotation keeps this ConfigurationProcessor binding apart from unannotated or
        // differently annotated ones.
        bind(ConfigurationProcessor.class).annotatedWith(Vpn.class).to(VpnProcessor.class);
        getApplyCommandBinder().addBinding("vpn").to(VpnApplyCommand.class).in(Singleton.class);
        // The default reader is registered under its own client type, beside the NetMotion reader
        // added in configureReaders.
        getVpnClientSettingsReaderBinder().addBinding(DefaultClientSettingsReader.CLIENT_TYPE).to(DefaultClientSettingsReader.class).in(Singleton.class);
        configureReaders();
    }

    /**
     * A subclass that overrides this replaces the singleton binding of VpnProcessor.
     */
    protected void configureCore() {
        // By default one VpnProcessor is shared across the injector.
        bind(VpnProcessor.class).in(Singleton.class);
    }

    /**
     * Private, so subclasses cannot change the NetMotion bindings.
     */
    private void configureReaders() {
        bind(NetMotionStateListener.class).in(Singleton.class);
        bind(NetMotionVpnClient.class).in(Singleton.class);
        // One MobilityClientService is shared across the whole injector.
        bind(MobilityClientService.class).in(Singleton.class);
        getVpnClientSettingsReaderBinder().addBinding(WarningLogSettings.TYPE_KEY).to(NetMotionClientSettingsReader.class).in(Singleton.class);
        // Each key may be bound only once per MapBinder. A second binding for the same key makes
        // injector creation fail unless duplicates are permitted.
        getVpnPolicyManagerBinder().addBinding(VpnBindingKey.create(WarningLogSettings.TYPE_KEY, EapSettings.TYPE_KEY)).to(NetMotionSettingsManager.class).in(Singleton.class);
        // EapSettings.TYPE_KEY is both part of the policy key above and this reader's key, so the
        // NetMotion manager and reader serve the same protocol type.
        getVpnProtocolSettingsReaderBinder().addBinding(EapSettings.TYPE_KEY).to(NetMotionProtocolSettingsReader.class).in(Singleton.class);
    }

}
