// Stand-in for the Wi-Fi module vendor's BLE SDK (com.xm.ble), a device SDK that no registry serves:
// bytes as hex for the log.
package com.xm.ble.utils;

public final class HexUtil {
    private HexUtil() {
    }

    /** The bytes as hex digits, e.g. "0a1b". */
    public static String encodeHexStr(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** The bytes as spaced hex, e.g. "0a 1b". */
    public static String formatHexString(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
