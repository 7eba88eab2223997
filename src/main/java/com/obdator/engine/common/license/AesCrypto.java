/*
 * Turns a password string into an AES key by taking its MD5 digest, then encrypts or decrypts with
 * AES in CBC mode with PKCS7 padding and a fixed initialization vector. Only the two public static
 * methods are reachable from outside, and each builds a fresh instance, so the cipher, key and
 * vector fields are never shared between calls. encrypt takes a string's bytes, enciphers them and
 * returns Base64 text without line breaks. decrypt reverses this: it Base64-decodes, deciphers,
 * and returns null when deciphering fails.
 */
package com.obdator.engine.common.license;

import android.util.Base64;

import com.obdator.engine.common.LogUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class handles AES encryption with a given key. Used for encrypting the
 * license info (keycode, modules, etc.) stored in preferences. This
 * class performs the following cryptographic operations:
 *
 * - Generate an MD5 digest of the given key, used as the key for AES.
 * - Encrypt/Decrypt data with AES, padding with PKCS7
 */
class AesCrypto {

    private Cipher cipher;   // The cipher used and passed around for encryption
    private IvParameterSpec iv; // The CBC initialization vector (required) used wherever CBC is passed to the Cipher.getInstance method
    private SecretKey secretKey;  // The key for use with the Cipher

    private static String digestAlgorithm     = "MD5";
    private static String algorithm           = "AES";
    private static String TRANSFORMATION      = "AES/CBC/PKCS7Padding";

    /**
     * Create an instance of class AesCrypto
     *
     * @param secretKey The password to use for this instance
     */
    private AesCrypto(String secretKey) {

        // The MD5 digest is 16 bytes, so the key spec below gets a 128-bit AES key. If md5Digest
        // fails it returns null, and constructing the SecretKeySpec then throws
        // IllegalArgumentException.
        byte[] sKey = md5Digest(secretKey);

        try {
            // Lookup failures are only logged, not rethrown, so cipher stays null in that case.
            cipher = Cipher.getInstance(TRANSFORMATION);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error("No such algorithm " + algorithm, e);
        } catch (NoSuchPaddingException e) {
            LogUtil.error("No such padding PKCS7", e);
        }
        this.secretKey = new SecretKeySpec(sKey, algorithm);

        //
        // Fixed 16-byte initialization vector.
        //
        byte[] iv_vals = new byte[]{(byte) 0x20, (byte) 0x32, (byte) 0x18, (byte) 0x72, (byte) 0x7F, (byte) 0x2D, (byte) 0x51, (byte) 0x1C, (byte) 0x54, (byte) 0x44, (byte) 0x30, (byte) 0x19, (byte) 0x42, (byte) 0x01, (byte) 0x31, (byte) 0x12};
        // The vector is 16 bytes, matching the AES block size that CBC requires. Decryption must
        // use the same vector as encryption, which holds because every instance builds this same
        // array.
        iv = new IvParameterSpec(iv_vals);
    }

    /**
     * A generic method to perform AES decryption.
     *
     * @param fileBytes Gets a byte array of the encrypted data
     *
     * @return a byte array of the decrypted data or null if no data could be decrypted.
     */
    private byte[] decrypt(byte[] fileBytes) {

        // Despite its name, cipherText holds the deciphered plaintext. It stays null on every
        // failure path, so callers get null rather than an exception.
        byte[] cipherText = null;

        try {
            // init runs on every call so the cipher is put into decrypt mode with this instance's
            // key and vector before doFinal.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        } catch (InvalidKeyException e) {
            LogUtil.error("Invalid key", e);
            return cipherText;
        } catch (InvalidAlgorithmParameterException e) {
            LogUtil.error("Invalid alrogithm " + algorithm, e);
            return cipherText;
        }

        try {
            // doFinal removes the PKCS7 padding. Input whose length is not a multiple of 16, or
            // whose final padding is malformed, throws here; the exception is logged and the
            // method returns null.
            cipherText = cipher.doFinal(fileBytes);
        } catch (IllegalBlockSizeException e) {
            LogUtil.error( "Illegal block size", e);
        } catch (BadPaddingException e) {
            LogUtil.error("Bad padding", e);
        } catch (IllegalStateException e) {
            LogUtil.error("Illegal State Exception decrypting", e);
        }

        return cipherText;
    }

    /**
     * Gets a byte array of AES encrypted data and returns the
     * decrypted data as a string.
     *
     * @param fileBytes A byte stream to decrypt
     *
     * @return A string of the decrypted data, or null if it could not be decrypted
     */
    private String decryptToString(byte[] fileBytes) {
        // Decoding uses the platform default charset, the same one encrypt uses through
        // getBytes(), so text round-trips on the same platform.
        byte[] bytes = decrypt(fileBytes);
        String jsonString = null;
        if (bytes != null)
            jsonString = new String(bytes);
        return jsonString;
    }

    /**
     * A generic method to perform AES encryption.
     *
     * @param fileBytes Gets a byte array of the data to encrypt
     * @return a byte array of the encrypted data.
     */
    private byte[] encrypt(byte[] fileBytes) {
        // Unlike decrypt, failures here are logged and rethrown as RuntimeException, so a result
        // is returned only when doFinal succeeds.
        byte[] result = null;
        String errMsg = null;
        Exception ex = null;

        try {
            // Padding always adds 1 to 16 bytes. For example, a 20-byte input becomes 32 bytes,
            // and a 16-byte input also becomes 32 because a whole padding block is appended.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            result = cipher.doFinal(fileBytes);
        } catch (InvalidKeyException e) {
            errMsg = "Invalid key";
            ex = e;
        } catch (InvalidAlgorithmParameterException e) {
            errMsg =  "Invalid algorithm " + algorithm;
            ex = e;
        } catch (IllegalBlockSizeException e) {
            errMsg = "Illegal block size";
            ex = e;
        } catch (BadPaddingException e) {
            errMsg = "Bad padding";
            ex = e;
        } catch (IllegalStateException e) {
            errMsg ="Illegal State Exception encrypting";
            ex = e;
        }

        if (ex != null) {
            LogUtil.error(errMsg, ex);
            throw new RuntimeException(errMsg, ex);
        }

        return result;
    }

    /**
     * A generic method to perform AES encryption.
     *
     * @param fileBytes Gets a byte array of the data to encrypt
     *
     * @return a base64 encoded string of the encrypted data
     */
    private String encryptToBase64(byte[] fileBytes) {
        // NO_WRAP keeps the output on one line, so it can be stored as a single preference string.
        return Base64.encodeToString(encrypt(fileBytes), Base64.NO_WRAP);
    }

    /**
     * Generate an MD5 digest of the given string.
     *
     * @param value Gets a string to MD5 hash.
     *
     * @return a byte array of the MD5 hash or null if an error occurred
     */
    private byte[] md5Digest(String value) {
        byte[] digestBytes = null;

        try {
            // UTF-8 is named explicitly so the same password gives the same 16-byte key whatever
            // the platform default charset is.
            digestBytes = MessageDigest.getInstance(digestAlgorithm).digest(value.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error("No such algorithm " + digestAlgorithm, e);
        } catch (UnsupportedEncodingException e) {
            LogUtil.error("Unsupported encoding " + digestAlgorithm, e);
        }

        return digestBytes;
    }

    /**
     * This function takes an encrypted, base64 encoded string from
     * preferences and returns the plain-text decrypted string.
     *
     * @param secretKey The password to use for this instance
     * @param encryptedString the base 64 encoded string to decrypt
     * @return Plaintext
     */
    public static String decrypt(String secretKey, String encryptedString) {
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not caught
        // here. Only decryption failures become a null return.
        return new AesCrypto(secretKey).decryptToString(Base64.decode(encryptedString, Base64.DEFAULT));
    }

    /**
     * This translates a string into an encrypted, base64 encoded string.
     *
     * @param secretKey The password to use for this instance
     * @param plainString the plain-text string to translate
     * @return Base 64 Encoded encrypted 'plainString'
     */
    public static String encrypt(String secretKey, String plainString) {
        // A new instance per call means no cipher state carries over from one call to the next.
        return new AesCrypto(secretKey).encryptToBase64(plainString.getBytes());
    }
}
