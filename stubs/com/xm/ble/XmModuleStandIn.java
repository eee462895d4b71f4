// Stand-in for a video lock's Wi-Fi module (a device, reached over Bluetooth LE through the BLE SDK stand-in
// BleCore): the modules in reach, found by a scan under their serial number as Bluetooth name. A module answers the
// app's packed, AES-framed messages: the session cipher probe (cmd 6), the Wi-Fi scan (cmd 3, then one 1000 for each
// network it was given as in reach) and the Wi-Fi setup (cmd 1). For the setup it reports in to the cloud with the
// bind token the app sent (POST wifimodules/online at the cloud's API root, the setting luna.api.root), which puts
// the module on its lock and answers the credentials' key; the module keeps the network name and password it
// decrypts with it and answers 1001 (code 0; else 1 when the cloud refused it).
package com.xm.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class XmModuleStandIn {
    private static final Map<String, XmModuleStandIn> IN_REACH = new LinkedHashMap<>();

    public final String name;
    public final BluetoothDevice device;
    private final List<String> networks;
    private final ChunkBuffer buffer = new ChunkBuffer();
    private AesCipher cipher;
    private String ssid;
    private String pwd;

    /** The module [name] (its serial number) at the Bluetooth address [mac], with the Wi-Fi [networks] in its reach. */
    public XmModuleStandIn(String name, String mac, List<String> networks) {
        this.name = name;
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        this.networks = networks;
    }

    /** Puts the module in reach of the app's Bluetooth. */
    public static void inReach(XmModuleStandIn module) {
        IN_REACH.put(module.device.getAddress(), module);
    }

    /** Takes every module out of reach. */
    public static void clear() {
        IN_REACH.clear();
    }

    static List<XmModuleStandIn> all() {
        return new ArrayList<>(IN_REACH.values());
    }

    static XmModuleStandIn at(String mac) {
        return mac == null ? null : IN_REACH.get(mac);
    }

    /** The network name the app set the module up with (null before). */
    public String ssid() {
        return ssid;
    }

    /** The network password the app set the module up with (null before). */
    public String pwd() {
        return pwd;
    }

    /** One chunk the app wrote; when it ends a message, the module's answer as notification chunks. */
    List<byte[]> receive(byte[] chunk) throws Exception {
        int len = chunk[4] & 0xff;
        if (chunk[3] == 1) buffer.reset();
        byte[] part = new byte[len];
        System.arraycopy(chunk, 5, part, 0, len);
        buffer.append(part);
        List<byte[]> out = new ArrayList<>();
        if (chunk[2] != chunk[3]) return out;
        byte[] message = buffer.assemble(buffer.count(), true);
        if (cipher != null) message = cipher.b(message);
        JSONObject request = new JSONObject(new String(message, StandardCharsets.UTF_8));
        JSONObject payload = request.optJSONObject("payload");
        switch (request.getInt("cmd")) {
            case 6: {
                String random = Long.toHexString(Double.doubleToLongBits(Math.random())).substring(0, 4);
                out.addAll(frames(new JSONObject().put("cmd", 6).put("code", 0)
                        .put("payload", new JSONObject().put("random", random))));
                cipher = new AesCipher(payload.getString("random") + "examplecorp" + name + random);
                break;
            }
            case 3:
                out.addAll(frames(new JSONObject().put("cmd", 3).put("code", 0)));
                for (String network : networks) {
                    out.addAll(frames(new JSONObject().put("cmd", 1000).put("code", 0)
                            .put("payload", new JSONObject().put("ssid", network))));
                }
                break;
            case 1: {
                JSONObject key = reportOnline(payload.getString("token"));
                if (key != null) {
                    Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex(key.getString("key")), "AES"),
                            new IvParameterSpec(hex(payload.getString("ratchet"))));
                    JSONObject creds = new JSONObject(new String(
                            aes.doFinal(Base64.getDecoder().decode(payload.getString("wifiCreds"))), StandardCharsets.UTF_8));
                    ssid = creds.getString("ssid");
                    pwd = creds.getString("pwd");
                }
                out.addAll(frames(new JSONObject().put("cmd", 1001).put("code", key != null ? 0 : 1)));
                break;
            }
            default:
                break;
        }
        return out;
    }

    /** Reports in to the cloud with the bind token; the credentials' key it answers, or null when refused. */
    private JSONObject reportOnline(String bindToken) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("luna.api.root") + "wifimodules/online").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(new JSONObject().put("serial", name).put("bindToken", bindToken).toString().getBytes(StandardCharsets.UTF_8));
        }
        if (http.getResponseCode() != 200) return null;
        try (InputStream in = http.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            http.disconnect();
        }
    }

    /** The message, encrypted once the session cipher is set, cut into packed chunks as the app's writes are. */
    private List<byte[]> frames(JSONObject message) {
        byte[] data = message.toString().getBytes(StandardCharsets.UTF_8);
        if (cipher != null) data = cipher.c(data);
        int size = 15;
        int count = (data.length + size - 1) / size;
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int n = Math.min(size, data.length - i * size);
            byte[] chunk = new byte[n + 5];
            chunk[0] = (byte) ('a' + i);
            chunk[1] = 1;
            chunk[2] = (byte) count;
            chunk[3] = (byte) (i + 1);
            chunk[4] = (byte) n;
            System.arraycopy(data, i * size, chunk, 5, n);
            chunks.add(chunk);
        }
        return chunks;
    }

    private static byte[] hex(String text) {
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
