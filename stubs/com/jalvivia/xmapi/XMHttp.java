/*
 * Stand-in for the XM HTTP API module, which no registry serves: the MQTT host resolver reads the
 * API host, service version and token it shares in "linked" mode. It holds what the app puts in;
 * while the host is empty the resolver falls back to its own host lookup.
 */
package com.jalvivia.xmapi;

public final class XMHttp {
    private static volatile String host;
    private static volatile String serviceVersion = "1.0";
    private static volatile String token;

    private XMHttp() {
    }

    public static String getHost() {
        return host;
    }

    public static String getServiceVersion() {
        return serviceVersion;
    }

    public static String getToken() {
        return token;
    }

    public static void configure(String apiHost, String version, String authToken) {
        host = apiHost;
        serviceVersion = version;
        token = authToken;
    }
}
