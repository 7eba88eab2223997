/*
 * Turns the flat per-index settings into VpnProfile objects. Name, client and type are read first
 * to pick a client reader and a protocol reader from the injected maps, and those readers then
 * parse the client and protocol parts. Indexes run from 0 to the stored count minus one.
 */
package net.quaritor.mobicontrol.vpn;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.quaritor.mobicontrol.configuration.ConfigurationException;
import net.quaritor.mobicontrol.settings.SectionName;
import net.quaritor.mobicontrol.settings.SettingsStorage;
import net.quaritor.mobicontrol.vpn.reader.VpnClientSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.VpnProtocolSettingsReader;
import net.quaritor.mobicontrol.vpn.reader.VpnSettingsKeys;

/**
 * Reads the VPN profiles the server pushed: Count, then per profile Name, Client, Type, Host,
 * User, Password, Domain, UserCertIssuer, UserCertSerial, CaCertIssuer and CaCertSerial; the client
 * and profile type choose the readers of the rest.
 */
public class VpnSettingsStorage {
    private final SettingsStorage settingsStorage;
    private final Map<String, VpnClientSettingsReader> clientReaders;
    private final Map<String, VpnProtocolSettingsReader> protocolReaders;

    @Inject
    public VpnSettingsStorage(final SettingsStorage settingsStorage, final Map<String, VpnClientSettingsReader> clientReaders,
                              final Map<String, VpnProtocolSettingsReader> protocolReaders) {
        this.settingsStorage = settingsStorage;
        this.clientReaders = clientReaders;
        this.protocolReaders = protocolReaders;
    }

    public int getProfileCount() {
        // When getInteger has no value, or(0) gives zero and no indexes are produced.
        return settingsStorage.getValue(SectionName.of(VpnSettingsKeys.SECTION, "Count")).getInteger().or(0);
    }

    /** The index-th profile; a client or type without a reader fails. */
    public VpnProfile readProfile(final int index) throws ConfigurationException {
        final String name = read("Name", index);
        final String client = read("Client", index);
        final String type = read("Type", index);
        final VpnClientSettingsReader clientReader = clientReaders.get(client);
        final VpnProtocolSettingsReader protocolReader = protocolReaders.get(type);
        // Checked before the remaining keys are read, so a missing name, or a client or type
        // without a reader, fails without calling either reader.
        if (name == null || clientReader == null || protocolReader == null) {
            throw new ConfigurationException("vpn", String.format("VPN profile %d (%s) has no reader for client %s and type %s",
                    index, name, client, type));
        }
        // The account takes the profile name as its own name; both readers get the same index to
        // read their own keys.
        return new VpnProfile(name, VpnBindingKey.create(client, type),
                new VpnAccount(name, read("Host", index), read("User", index), read("Password", index), read("Domain", index)),
                clientReader.readSettings(index), protocolReader.getProfile(index),
                new VpnCertificateConfig(read("UserCertIssuer", index), read("UserCertSerial", index),
                        read("CaCertIssuer", index), read("CaCertSerial", index)));
    }

    public List<Integer> getProfileIndexes() {
        final List<Integer> indexes = new ArrayList<>();
        // The count is read again on each pass; with a count of 3 this yields 0, 1 and 2.
        for (int i = 0; i < getProfileCount(); i++) {
            indexes.add(i);
        }
        return indexes;
    }

    private String read(final String key, final int index) {
        // A missing key yields null rather than throwing, so optional fields such as Domain or the
        // certificate serials arrive as null.
        return settingsStorage.getValue(VpnSettingsKeys.key(key, index)).getString().orNull();
    }
}
