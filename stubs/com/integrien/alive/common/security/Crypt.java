// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
// AES-GCM; the key is read from the file that the system property crypt.keyFile names (Base64 text of
// a 16, 24 or 32-byte key). The text is Base64 of the 12-byte IV followed by the ciphertext.
package com.integrien.alive.common.security;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    public static final String KEY_FILE_PROPERTY = "crypt.keyFile";
    private static final int IV_LENGTH = 12;

    private final SecretKeySpec key;

    private Crypt(SecretKeySpec key) {
        this.key = key;
    }

    public static Crypt getDefaultCrypt() throws IOException {
        String keyFile = System.getProperty(KEY_FILE_PROPERTY);
        if (keyFile == null) {
            throw new IllegalStateException("System property " + KEY_FILE_PROPERTY + " is not set");
        }
        byte[] key = Base64.getDecoder().decode(Files.readString(Path.of(keyFile)).trim());
        return new Crypt(new SecretKeySpec(key, "AES"));
    }

    public String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LENGTH + cipherText.length).put(iv).put(cipherText).array());
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(encrypted);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
