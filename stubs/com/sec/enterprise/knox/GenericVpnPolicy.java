// Stand-in for Samsung Knox's GenericVpnPolicy (a device service): a vendor VPN client's profiles
// in one container. It keeps the profiles, their certificates, activation and routed container
// packages it is given, so that listing and removing answer from what was applied. What it is given
// wrongly it refuses with Knox's codes: 103 text that is not JSON, 105 a profile without a name or
// server, 108 an unknown profile.
package com.sec.enterprise.knox;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GenericVpnPolicy {
    private final Map<String, String> profiles = new LinkedHashMap<>();
    private final Map<String, String> states = new LinkedHashMap<>();

    public synchronized int createVpnProfile(String profileJson) {
        final JSONObject profile;
        try {
            profile = new JSONObject(profileJson);
        } catch (JSONException e) {
            return 103;
        }
        final String name = profile.optString("profileName");
        if (name.isEmpty() || profile.optString("host").isEmpty()) {
            return 105;
        }
        profiles.put(name, profileJson);
        states.put(name, "created");
        return 0;
    }

    public synchronized String getVpnProfile(String profileName) {
        return profiles.get(profileName);
    }

    public synchronized int removeVpnProfile(String profileName) {
        states.remove(profileName);
        return profiles.remove(profileName) == null ? 108 : 0;
    }

    public synchronized int activateVpnProfile(String profileName, boolean enable) {
        if (!profiles.containsKey(profileName)) {
            return 108;
        }
        states.put(profileName, enable ? "active" : "created");
        return 0;
    }

    public synchronized List<String> getAllVpnProfiles() {
        return new ArrayList<>(profiles.keySet());
    }

    public synchronized boolean setCACertificate(String profileName, byte[] certificate) {
        if (!profiles.containsKey(profileName) || certificate.length == 0) {
            return false;
        }
        states.put(profileName + "#ca", "set");
        return true;
    }

    public synchronized boolean setUserCertificate(String profileName, byte[] pkcs12, String password) {
        if (!profiles.containsKey(profileName) || pkcs12.length == 0) {
            return false;
        }
        states.put(profileName + "#user", "set");
        return true;
    }

    public synchronized int addAllContainerPackagesToVpn(int containerId, String profileName) {
        if (!profiles.containsKey(profileName)) {
            return 108;
        }
        states.put(profileName + "#packages", "container " + containerId);
        return 0;
    }

    public synchronized String getErrorString(String profileName) {
        return profiles.containsKey(profileName) ? "" : "no profile " + profileName;
    }

    /** The state the policy keeps for a profile: created or active, and what was set on it. */
    public synchronized String getState(String profileName) {
        return states.get(profileName) + (states.containsKey(profileName + "#ca") ? "+ca" : "")
                + (states.containsKey(profileName + "#user") ? "+user" : "")
                + (states.containsKey(profileName + "#packages") ? "+" + states.get(profileName + "#packages") : "");
    }
}
