/*
 * Stand-in for a camera being set up (a device, which is not rebuilt). It serves the setup API a camera serves on its
 * own access point (the app reaches it at the setting luna.camera.setupRoot) from its own state: its device info with
 * its serial number, its signature (the serial signed with its own RSA key), a Wi-Fi scan of the networks it sees (the
 * home network it was given) and the home network's credentials (POST secure/network), which come encrypted with its
 * public key. The maker records that key with the cloud as the camera leaves the factory (PUT devices/{serial}/publickey
 * at the cloud's API root, the setting luna.api.root), where the app fetches it. It decrypts the credentials with its
 * private key: the network and key it was given are joined, and it reports in to the cloud by its serial number (POST
 * doorbells/online with {serial, networkSSID}), which marks it online on that network; any other is refused (403).
 * Once online it tells its live channel (the one the cloud's answer names) that it is alive, every second, through
 * the PubNub service at the origin setting luna.pubnub.origin with the keys luna.pubnub.publishKey/subscribeKey.
 * Run: java -cp <classes>:<gson.jar> com.brabefen.luna.standin.CameraStandIn SERIAL HOME_SSID HOME_KEY [port]
 */
package com.brabefen.luna.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import javax.crypto.Cipher;

public final class CameraStandIn {

    private final String serial;
    private final String homeSsid;
    private final String homeKey;
    private final KeyPair keys;
    private HttpServer server;
    private final java.util.Timer alive = new java.util.Timer(true);
    private String network;
    private int scanGeneration;

    public CameraStandIn(String serial, String homeSsid, String homeKey) throws GeneralSecurityException {
        this.serial = serial;
        this.homeSsid = homeSsid;
        this.homeKey = homeKey;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    public static void main(String[] args) throws Exception {
        CameraStandIn camera = new CameraStandIn(args[0], args[1], args[2]);
        System.out.println("Camera setup server stand-in at " + camera.startSetupServer(args.length > 3 ? Integer.parseInt(args[3]) : 0));
    }

    /** Serves the camera's setup API on loopback (its access point here); answers its root, for luna.camera.setupRoot. */
    public String startSetupServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        JsonObject key = new JsonObject();
        key.addProperty("key", "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----\n");
        toCloud("PUT", "devices/" + serial + "/publickey", key);
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
        alive.cancel();
    }

    /** The home network it joined; null before. */
    public synchronized String getNetwork() {
        return network;
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        JsonObject answer = new JsonObject();
        int code = 200;
        String joined = null;
        try {
            switch (ex.getRequestURI().getPath()) {
                case "/deviceinfo":
                    answer.addProperty("serialNumber", serial);
                    answer.addProperty("firmwareVersion", "1.0.0");
                    answer.addProperty("onboarding_ready", true);
                    answer.addProperty("wifi_scan", true);
                    break;
                case "/devicesignature":
                    Signature signer = Signature.getInstance("SHA256withRSA");
                    signer.initSign(keys.getPrivate());
                    signer.update(serial.getBytes(StandardCharsets.UTF_8));
                    answer.addProperty("signature", Base64.getEncoder().encodeToString(signer.sign()));
                    break;
                case "/wifi_scan_trigger":
                    scanGeneration++;
                    break;
                case "/wifi_scan_result":
                    JsonObject seen = new JsonObject();
                    seen.addProperty("bssid", "02:00:00:00:01:00");
                    seen.addProperty("ssid", homeSsid);
                    seen.addProperty("freq", "2412");
                    seen.addProperty("rssi", "-50");
                    JsonArray result = new JsonArray();
                    result.add(seen);
                    answer.addProperty("generation", scanGeneration);
                    answer.add("result", result);
                    break;
                case "/secure/network":
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                    JsonObject credentials = JsonParser.parseString(
                            new String(cipher.doFinal(ex.getRequestBody().readAllBytes()), StandardCharsets.UTF_8)).getAsJsonObject();
                    boolean match = homeSsid.equals(credentials.get("ssid").getAsString())
                            && credentials.get("key").isJsonPrimitive() && homeKey.equals(credentials.get("key").getAsString());
                    if (match) joined = homeSsid;
                    else code = 403;
                    break;
                default:
                    code = 404;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            code = 400;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        // The camera leaves its access point for the home network once it has answered.
        if (joined != null) {
            network = joined;
            JsonObject report = new JsonObject();
            report.addProperty("serial", serial);
            report.addProperty("networkSSID", joined);
            String channel = toCloud("POST", "doorbells/online", report);
            String origin = System.getProperty("luna.pubnub.origin");
            if (channel == null || origin == null) return;
            String publish = "http://" + origin + "/publish/" + System.getProperty("luna.pubnub.publishKey") + "/"
                    + System.getProperty("luna.pubnub.subscribeKey") + "/0/"
                    + URLEncoder.encode(JsonParser.parseString(channel).getAsJsonObject().get("pubsubChannel").getAsString(), StandardCharsets.UTF_8)
                    + "/0/" + URLEncoder.encode("{\"status\":\"alive\"}", StandardCharsets.UTF_8) + "?uuid=" + serial;
            alive.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    try {
                        ((HttpURLConnection) new URL(publish).openConnection()).getResponseCode();
                    } catch (IOException e) {
                        // Not heard this time; it says so again in a second.
                    }
                }
            }, 0, 1000);
        }
    }

    /** Sends [body] to the cloud at [path]; its answer, or null when the cloud can't be reached. */
    private static String toCloud(String method, String path, JsonObject body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("luna.api.root") + path).openConnection();
            http.setRequestMethod(method);
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (java.io.InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // An unreachable cloud leaves the camera unknown to it, as a real one would stay.
            return null;
        }
    }
}
