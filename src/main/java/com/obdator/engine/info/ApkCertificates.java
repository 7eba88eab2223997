/*
 * Extracts signature blocks from an APK or other zip archive and records an MD5 fingerprint for
 * each one. readCertificates streams the zip entries and copies every entry whose name contains
 * .RSA or .DSA into memory as a Cert. computeCertDigests then parses each block as X.509
 * certificates and sets the lowercase hex MD5 of the encoded certificate, or null when parsing
 * fails. readPackageCertificates looks up an installed package's APK path and delegates to
 * readCertificates.
 */
package com.obdator.engine.info;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class ApkCertificates {
    /**
     * Reads the signature blocks (.RSA / .DSA entries) of an archive.
     *
     * @param apkPath      APK installation package or archive containing a digital signature
     * @return ArrayList   A list of all signature blocks, or null if the archive couldn't be read
     */
    static ArrayList<Cert> readCertificates(String apkPath) {
        ArrayList<Cert> certs = new ArrayList<>();
        FileInputStream fis = null;
        ZipInputStream zipInputStream = null;
        ZipEntry entry = null;
        try {
            fis = new FileInputStream(apkPath);
            zipInputStream = new ZipInputStream(fis);

            // Walk all entries, collecting every signature block
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // The match is a substring test on the full entry path, so META-INF/CERT.RSA
                // matches, any other name containing .RSA matches too, and a lowercase .rsa does
                // not.
                if (!entry.isDirectory() && (entry.getName().contains(".RSA") || entry.getName().contains(".DSA"))) {
                    // Read buffer size
                    final int Kb = 1 << 10;
                    byte[] apkBuffer = null, buffer = new byte[4 * Kb];
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    BufferedOutputStream bos = new BufferedOutputStream(byteArrayOutputStream, buffer.length);
                    int count = -1;
                    // copy the entry into the byte array stream through bos
                    while ((count = zipInputStream.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, count);
                    }
                    bos.flush();
                    // Closing bos only closes the in-memory stream; the zip stream stays open for
                    // the next entry.
                    bos.close();
                    apkBuffer = byteArrayOutputStream.toByteArray();

                    certs.add(new Cert(entry.getName(), apkBuffer));
                    zipInputStream.closeEntry();
                }
            }

            // Digests are computed only when at least one block was found; an archive without one
            // returns an empty list, not null.
            if (certs.size() > 0) {
                computeCertDigests(certs);
                saveCertificates(apkPath, certs);
            }
        } catch (FileNotFoundException fnf) {
            // A missing file or a read error yields null, so callers can tell an unreadable
            // archive (null) from one without signature blocks (empty list).
            return null;
        } catch (IOException ioe) {
            return null;
        } finally {
            // Both streams are closed on every path, and any errors from closing them are ignored.
            try {
                if (zipInputStream != null) {
                    zipInputStream.close();
                }
            } catch (Exception e) {
            }

            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return certs;
    }

    static ArrayList<Cert> readPackageCertificates(Context cxt, String packageName) {
        PackageManager pm = cxt.getPackageManager();
        if (pm != null) {
            try {
                // A package name that is not installed, or a null PackageManager, gives null, just
                // as an unreadable archive does.
                String sourceLoc = pm.getApplicationInfo(packageName, 0).sourceDir;
                return readCertificates(sourceLoc);
            }
            catch (PackageManager.NameNotFoundException e) {
            }
        }
        return null;
    }

    private static void computeCertDigests(ArrayList<Cert> certs) {
        // Parse out the certificates from each signature block
        for (int i = 0; i < certs.size(); i++) {
            // Raw bytes of the signature block
            ByteArrayInputStream bais = new ByteArrayInputStream(certs.get(i).getCert());
            CertificateFactory certFactory = null;
            Collection<?> blockCerts = null;
            try {
                certFactory = CertificateFactory.getInstance("X509");
                // generateCertificates returns every certificate in the block, so a single block
                // may yield a whole chain.
                blockCerts = certFactory.generateCertificates(bais);
            } catch (CertificateException cert) {
                // blockCerts stays null here, so the else branch below also applies.
                certs.get(i).setMd5(null);
            }

            if (blockCerts != null && !blockCerts.isEmpty()) {
                // Copy the certs into an array
                Certificate[] chain = blockCerts.toArray(new Certificate[blockCerts.size()]);
                // Each certificate overwrites the same Cert's md5, so the block ends with the
                // digest of its last certificate, or null if that one fails.
                for (int k = 0; k < chain.length; k++) {
                    // Take the encoded X509 cert and store its MD5 digest as lower case hex
                    try {
                        byte[] bytes = ((X509Certificate) chain[k]).getEncoded();
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        byte[] messageDigest = md.digest(bytes);
                        StringBuffer hexString = new StringBuffer();
                        for (int s = 0; s < messageDigest.length; s++) {
                            // Masking with 0xFF maps the signed byte to 0–255, and single digits
                            // get a leading zero: byte -1 gives ff and byte 10 gives 0a, keeping
                            // 32 hex characters for the 16-byte MD5.
                            String hex = Integer.toHexString(0xFF & messageDigest[s]);
                            if (hex.length() == 1)
                                hexString.append('0');
                            hexString.append(hex);
                        }
                        certs.get(i).setMd5(hexString.toString());
                    } catch (ClassCastException e) {
                        certs.get(i).setMd5(null);
                    } catch (CertificateEncodingException e) {
                        certs.get(i).setMd5(null);
                    } catch (NoSuchAlgorithmException e) {
                        certs.get(i).setMd5(null);
                    }
                }
            } else {
                // Empty or unparsable blocks end with a null digest.
                certs.get(i).setMd5(null);
            }
        }
    }

    private static void saveCertificates(String path, ArrayList<Cert> certs) {
        // Nothing is stored
    }

}
