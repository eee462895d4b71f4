// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// the session cipher of the module link. The vendor's scheme is not known; this one is AES-128/CBC with
// PKCS#5 padding, key and IV taken from the SHA-256 of the session key, so both ends of a link made with it agree.
package com.xm.ble;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public AesCipher(String sessionKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionKey.getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
            iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decrypts. */
    public byte[] b(byte[] data) {
        return run(Cipher.DECRYPT_MODE, data);
    }

    /** Encrypts. */
    public byte[] c(byte[] data) {
        return run(Cipher.ENCRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, iv);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes as lower-case hex. */
    public static String a(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
