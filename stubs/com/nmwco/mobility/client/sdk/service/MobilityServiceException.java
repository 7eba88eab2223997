// Stand-in for the NetMotion mobility client SDK's MobilityServiceException.
package com.nmwco.mobility.client.sdk.service;

public class MobilityServiceException extends Exception {
    public MobilityServiceException(String message) {
        super(message);
    }
}
