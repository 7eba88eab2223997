/*
 * Plain data holder with public fields and no checks; any field stays null until its user fills
 * it.
 */
package com.obdator.engine.info;

/**
 * Details of a scanned archive that a cloud file scan sends along.
 */
public final class ScanInfoDetails {
    public String installer;
    public String appName;
    public String sha256;
    public String manifest;
    /** Signature blocks as Base64, or null when there are none */
    public String[] certs;
    /** MD5 of each signature block's certificate, lower case */
    public String[] certChecksums;
}
