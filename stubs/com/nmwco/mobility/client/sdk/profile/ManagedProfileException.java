// Stand-in for the NetMotion mobility client SDK's ManagedProfileException: a profile that cannot be
// built.
package com.nmwco.mobility.client.sdk.profile;

public class ManagedProfileException extends Exception {
    public ManagedProfileException(String message) {
        super(message);
    }
}
