// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.integrien.alive.common.adapter3;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AdapterBase {
    /** Hex SHA-1 digest of an encoded certificate. */
    public static String getThumbprint(byte[] encodedCertificate) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(encodedCertificate)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
