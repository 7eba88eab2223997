/*
 * Flattens a VPN profile's name and its account's host, username, password and domain into one
 * JSON object that a client can import.
 */
package net.quaritor.mobicontrol.vpn.netmotion.model;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

import net.quaritor.mobicontrol.vpn.VpnAccount;
import net.quaritor.mobicontrol.vpn.VpnProfile;

/**
 * The JSON profile a vendor VPN client is given: its name, host and credentials.
 */
public class ProfileMapper {
    public String map(final VpnProfile profile) {
        final VpnAccount account = profile.getAccount();
        // A LinkedHashMap keeps insertion order, so the JSON fields always come out in the order
        // they are put below.
        final Map<String, Object> json = new LinkedHashMap<>();
        json.put("profileName", profile.getName());
        json.put("host", account.getHost());
        json.put("username", account.getUsername());
        json.put("password", account.getPassword());
        json.put("domain", account.getDomain());
        return new Gson().toJson(json);
    }
}
