// Stand-in for Samsung Knox's EnterprisePremiumVpnPolicy (a device service): it keeps the premium
// VPN connections and their certificates it is given, by type and name.
package com.sec.enterprise.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnterprisePremiumVpnPolicy {
    private final Map<String, EnterprisePremiumVpnConnection> connections = new HashMap<>();
    private final Map<String, byte[]> certificates = new HashMap<>();

    /** Creates the connection, or replaces the one named oldName. */
    public synchronized boolean setEnterpriseVpnConnection(EnterprisePremiumVpnConnection connection, String oldName) {
        if (connection.name == null || connection.host == null) {
            return false;
        }
        if (oldName != null) {
            connections.remove(connection.type + '/' + oldName);
        }
        connections.put(connection.type + '/' + connection.name, connection);
        return true;
    }

    public synchronized void removeEnterpriseVpnConnection(String type, String name, EnterpriseVpnStatusCallback callback) {
        final boolean removed = connections.remove(type + '/' + name) != null;
        callback.statusChanged(name, removed ? 0 : 1, removed ? "removed" : "no such connection");
    }

    public synchronized List<EnterprisePremiumVpnConnection> getAllEnterpriseVpnConnections(String type) {
        final List<EnterprisePremiumVpnConnection> list = new ArrayList<>();
        for (final EnterprisePremiumVpnConnection connection : connections.values()) {
            if (type.equals(connection.type)) {
                list.add(connection);
            }
        }
        return list;
    }

    public synchronized EnterprisePremiumVpnConnection getEnterprisePremiumVpnConnection(String type, String name) {
        return connections.get(type + '/' + name);
    }

    public synchronized boolean setUserCertificate(String type, String name, byte[] pkcs12, String password) {
        certificates.put(type + '/' + name + "/user", pkcs12);
        return true;
    }

    public synchronized boolean setCACertificate(String type, String name, byte[] certificate, String password) {
        certificates.put(type + '/' + name + "/ca", certificate);
        return true;
    }

    public synchronized byte[] getCertificate(String type, String name, String kind) {
        return certificates.get(type + '/' + name + '/' + kind);
    }
}
