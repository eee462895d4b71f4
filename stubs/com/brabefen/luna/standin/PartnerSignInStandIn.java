/*
 * Stand-in for the sign-in partners (Google's account sign-in, the messaging app's WeChat sign-in: outside services,
 * which are not rebuilt). A partner answers the app's sign-in request with a credential made from the account the user
 * picks: Google with an ID token (an unsigned JWT whose subject and email are the account's), WeChat with an auth code
 * that carries the account's open id. The cloud stand-in reads the same credential back (subjectOf) when the app sends
 * it to the session route, as the real cloud asks the partner, and binds the partner account to a user account.
 */
package com.brabefen.luna.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

public final class PartnerSignInStandIn {

    private PartnerSignInStandIn() {
    }

    /** Google's answer for the account with this email: an ID token whose subject is the account's stable id. */
    public static String googleIdToken(String email) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString());
        payload.addProperty("email", email);
        return enc.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + enc.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /** WeChat's answer for the account with this open id: a one-off auth code that carries it. */
    public static String wechatCode(String openId) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        return enc.encodeToString(openId.getBytes(StandardCharsets.UTF_8)) + "." + UUID.randomUUID();
    }

    /** The partner account ("google:SUB", "wechat:OPENID") a credential of that partner names; null for one it did not make. */
    public static String subjectOf(String partner, String credential) {
        if (credential == null) return null;
        try {
            Base64.Decoder dec = Base64.getUrlDecoder();
            if ("google".equals(partner)) {
                String[] parts = credential.split("\\.");
                if (parts.length < 2) return null;
                JsonObject payload = JsonParser.parseString(new String(dec.decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
                return payload.has("sub") ? "google:" + payload.get("sub").getAsString() : null;
            }
            if ("wechat".equals(partner)) {
                int dot = credential.indexOf('.');
                if (dot <= 0) return null;
                return "wechat:" + new String(dec.decode(credential.substring(0, dot)), StandardCharsets.UTF_8);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
