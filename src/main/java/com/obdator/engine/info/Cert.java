/*
 * Holds one signature block's raw bytes, its name and a separately set MD5. Converts lists of them
 * to and from a JSON array of objects with name, Base64 cert and md5 fields. The two converters
 * are inverses, so a list written by one is read back by the other.
 */
package com.obdator.engine.info;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A signature block of an archive (e.g. META-INF/CERT.RSA) and the MD5 of its certificate.
 */
final class Cert {
    private final String name;
    private final byte[] cert;
    /**
     * Not set by the constructor; while null, JSONObject.put drops the md5 key, and the reader's
     * optString turns the missing key back into null.
     */
    private String md5;

    Cert(String name, byte[] cert) {
        this.name = name;
        this.cert = cert;
    }

    byte[] getCert() {
        return cert;
    }

    void setMd5(String md5) {
        this.md5 = md5;
    }

    String getCertChecksum() {
        return md5;
    }

    String getCertAsBase64() {
        // NO_WRAP keeps the Base64 on one line, with no line breaks inside the JSON string.
        return Base64.encodeToString(cert, Base64.NO_WRAP);
    }

    /** A null list gives an empty array, so the list counts as read */
    static String convertCertsToJsonString(List<Cert> certs) {
        JSONArray arr = new JSONArray();
        if (certs != null) {
            for (Cert c : certs) {
                try {
                    arr.put(new JSONObject().put("name", c.name).put("cert", c.getCertAsBase64()).put("md5", c.md5));
                } catch (JSONException e) {
                    InfoLog.error("Could not store certificate " + c.name);
                }
            }
        }
        return arr.toString();
    }

    /** @return the certificates of a string made by convertCertsToJsonString; empty when unreadable */
    static List<Cert> convertJsonStringToCerts(String json) {
        List<Cert> certs = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Cert c = new Cert(o.getString("name"), Base64.decode(o.getString("cert"), Base64.NO_WRAP));
                c.setMd5(o.optString("md5", null));
                certs.add(c);
            }
        } catch (JSONException e) {
            InfoLog.error("Could not read certificates: " + e.getMessage());
        }
        return certs;
    }
}
