/*
 * Stand-in for the XM MQTT SDK's request signer (absent from the tree): signs the app key and a
 * timestamp with the app secret (HMAC-SHA256, hex), for the host and parameter requests.
 */
package com.xm.xm_mqtt;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class RequestSigner {
    private RequestSigner() {
    }

    static String sign(String appKey, String appSecret, long timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(appSecret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal((appKey + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("cannot sign request", e);
        }
    }
}
