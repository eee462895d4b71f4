/*
 * Stand-in for Firebase Performance Monitoring's URL-connection wrapper (no registry serves
 * firebase-perf here). Performance tracing is a hosted service: the connection is handed back
 * as it is, untraced.
 */
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {
    private FirebasePerfUrlConnection() {
    }

    public static Object instrument(Object connection) {
        return connection;
    }
}
