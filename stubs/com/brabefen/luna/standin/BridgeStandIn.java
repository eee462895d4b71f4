/*
 * Stand-in for a bridge or a lock's Wi-Fi module (a device, which is not rebuilt). It is given a home network either
 * on its setup server, which a bridge serves on its own access point (POST network with {ssid, key}; the app reaches
 * it at the setting luna.bridge.setupRoot), or, as a lock's Wi-Fi module, by the lock it sits in (the lock stand-in
 * hands it the network it took over Bluetooth). It then joins that network and reports in to the cloud by its serial
 * number (POST bridges/online with {serial, networkSSID} at the cloud's API root, the setting luna.api.root), which
 * marks it online on that network.
 * Run: java -cp <classes>:<gson.jar> com.brabefen.luna.standin.BridgeStandIn SERIAL [port]
 */
package com.brabefen.luna.standin;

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
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public final class BridgeStandIn implements Consumer<String> {

    private final String serial;
    private HttpServer server;
    private String network;

    public BridgeStandIn(String serial) {
        this.serial = serial;
    }

    public static void main(String[] args) throws IOException {
        BridgeStandIn bridge = new BridgeStandIn(args[0]);
        System.out.println("Bridge setup server stand-in at " + bridge.startSetupServer(args.length > 1 ? Integer.parseInt(args[1]) : 0));
    }

    /** Serves the bridge's setup API on loopback (its access point here); answers its root, for luna.bridge.setupRoot. */
    public String startSetupServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/network", this::network);
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    /** The home network it last joined; null before. */
    public synchronized String getNetwork() {
        return network;
    }

    private void network(HttpExchange ex) throws IOException {
        JsonObject credentials = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        // The bridge leaves its access point for the home network once it has answered.
        accept(credentials.get("ssid").getAsString());
    }

    /** Joins [ssid] and reports in to the cloud, online on it. */
    @Override
    public synchronized void accept(String ssid) {
        network = ssid;
        JsonObject report = new JsonObject();
        report.addProperty("serial", serial);
        report.addProperty("networkSSID", ssid);
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("luna.api.root") + "bridges/online").openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = http.getOutputStream()) {
                out.write(report.toString().getBytes(StandardCharsets.UTF_8));
            }
            http.getResponseCode();
            http.disconnect();
        } catch (IOException e) {
            // An unreachable cloud leaves the device offline, as a real one would stay.
        }
    }
}
