/*
 * Stand-in for the XM MQTT SDK's credential cipher (absent from the tree): the Wi-Fi password sent
 * to a device is AES-encrypted (ECB, PKCS5) with a key made from the given text (its MD5), Base64.
 */
package com.xm.xm_mqtt;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class SignUtils {
    private SignUtils() {
    }

    static String encrypt(String plain, String key) throws Exception {
        byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"));
        return Base64.encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
