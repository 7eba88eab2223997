/*
 * Converts hex text to bytes and hashes files into upper-case hex. Both file digests share one
 * streaming path that reads 8 KB chunks and turns any failure into null.
 */
package com.obdator.engine.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * Hex conversion and file digests.
 */
public final class HexUtils {

    private HexUtils() {
    }

    /**
     * @return the bytes of a hex string, or null when it is not hex
     */
    public static byte[] hexToBytes(String hex) {
        // An odd length can't pair into bytes, so it fails before any parsing; an empty string
        // passes and yields an empty array.
        if (hex == null || hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit returns -1 for a non-hex character, which is caught below; upper and
            // lower case both parse. Example: "a5" gives hi 10 and lo 5, so the byte is 0xA5 (-91
            // as a Java byte).
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF stops negative bytes from sign-extending, so -91 prints as "A5"
            // rather than a wider value.
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** @return the MD5 of the file as upper-case hex, or null when it can't be read */
    public static String md5Hex(String filepath) {
        return digestHex("MD5", filepath);
    }

    /** @return the SHA-256 of the file as upper-case hex, or null when it can't be read */
    public static String sha256Hex(String filepath) {
        return digestHex("SHA-256", filepath);
    }

    private static String digestHex(String algorithm, String filepath) {
        try (InputStream is = new FileInputStream(filepath)) {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[8192];
            int len;
            // read returns -1 at the end of the stream; with a non-empty buffer it never returns
            // 0, so the > 0 test only ends the loop at end of file.
            while ((len = is.read(buffer)) > 0) {
                md.update(buffer, 0, len);
            }
            return bytesToHex(md.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
