/*
 * Stand-in for a lock's Bluetooth side (a device, which is not rebuilt): what the lock does with the
 * packets the app writes to its lock service, in the protocol library stand-in's own layout
 * (com.august.ble2.proto.AugustLockProtocol), and the answer it notifies back. The handshake: the
 * cloud's opening packet (the app's two random values) is answered with those values and two of the
 * lock's own; the session key is the four values, little-endian; the encrypted confirm is answered
 * with its two values. After that it takes encrypted commands: operate (lock, unlock, unlatch, secure)
 * and status, answered with its bolt and door state; a credential's learn (refused when the slot
 * already holds one of that kind) and removal (refused when it holds none); the Wi-Fi setup, the home
 * network's name and password in slices (answered COMM_SUCCESS once whole), as an alarm hub takes it
 * over the same protocol; the magnetometer calibration, handed to the door sensor fitted to it (refused when none
 * is). It keeps its bolt state, credentials and network between links.
 */
package com.brabefen.luna.standin;

import com.august.ble2.proto.AugustLockProtocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class LockPeripheralStandIn {

    private final SecureRandom random = new SecureRandom();
    private byte[] sessionKey;
    private boolean authorized;
    private String lockState = "Locked";
    private String doorState = "CLOSED";
    private final java.util.Set<String> credentials = new java.util.HashSet<>();
    private final java.io.ByteArrayOutputStream wifiSetup = new java.io.ByteArrayOutputStream();
    private String network;
    private DoorPositionSensorStandIn doorSensor;

    /** Fits [sensor] to the lock: the lock hands it the door sensor's calibration commands. */
    public synchronized void fitDoorSensor(DoorPositionSensorStandIn sensor) {
        doorSensor = sensor;
    }

    /** The name of the Wi-Fi network the device was last given whole; null before. */
    public synchronized String getNetwork() {
        return network;
    }

    /** Whether [slot] holds a credential of the protocol's [type] (1 fingerprint, 6 palm). */
    public synchronized boolean holdsCredential(int type, int slot) {
        return credentials.contains(type + ":" + slot);
    }

    /** Enrols a credential at the lock itself, as a user does on its own keys; the app is not told. */
    public synchronized void enrolAtLock(int type, int slot) {
        credentials.add(type + ":" + slot);
    }

    /** The bolt state the lock is in (a LockState name). */
    public synchronized String getLockState() {
        return lockState;
    }

    /** Takes the packet written to the security channel ([security]) or the command channel; answers the notification. */
    public synchronized byte[] receive(boolean security, byte[] packet) {
        try {
            return security ? security(packet) : command(packet);
        } catch (GeneralSecurityException | JSONException e) {
            return answer(AugustLockProtocol.ERR_BAD_PACKET, String.valueOf(e.getMessage()));
        }
    }

    private byte[] security(byte[] packet) throws GeneralSecurityException, JSONException {
        if (packet.length == 8) {
            // The cloud's opening packet: a new session.
            ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
            ByteBuffer rands = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
            rands.putInt(in.getInt()).putInt(in.getInt()).putInt(random.nextInt()).putInt(random.nextInt());
            sessionKey = rands.array();
            authorized = false;
            return answer(AugustLockProtocol.OK, new JSONObject().put("hexBytes", hex(sessionKey)).toString());
        }
        if (sessionKey == null) return answer(AugustLockProtocol.ERR_DEVICE, "No session");
        ByteBuffer plain = decrypt(packet);
        if (plain.get() != AugustLockProtocol.Op.SEC_INIT) return answer(AugustLockProtocol.ERR_BAD_PACKET, "Not a confirm");
        int rand1 = plain.getInt();
        int rand2 = plain.getInt();
        authorized = true;
        return answer(AugustLockProtocol.OK, new JSONObject().put("rand1", rand1).put("rand2", rand2).toString());
    }

    private byte[] command(byte[] packet) throws GeneralSecurityException, JSONException {
        if (!authorized) return answer(AugustLockProtocol.ERR_DEVICE, "Not authorized");
        ByteBuffer plain = decrypt(packet);
        byte op = plain.get();
        if (op == AugustLockProtocol.Op.OPERATE) {
            switch (plain.get()) {
                case AugustLockProtocol.Operation.LOCK:
                case AugustLockProtocol.Operation.SECURE:
                    lockState = "Locked";
                    break;
                case AugustLockProtocol.Operation.UNLOCK:
                    lockState = "Unlocked";
                    break;
                case AugustLockProtocol.Operation.UNLATCH:
                    lockState = "Unlatched";
                    break;
                case AugustLockProtocol.Operation.CALIBRATE:
                    break;
                default:
                    return answer(AugustLockProtocol.ERR_BAD_PACKET, "Unknown operation");
            }
        } else if (op == AugustLockProtocol.Op.CREDENTIAL_LEARN || op == AugustLockProtocol.Op.CREDENTIAL_REMOVE) {
            int slot = plain.get() & 0xff;
            int type = plain.get() & 0xff;
            String key = type + ":" + slot;
            boolean learn = op == AugustLockProtocol.Op.CREDENTIAL_LEARN;
            if (learn ? !credentials.add(key) : !credentials.remove(key)) {
                return answer(AugustLockProtocol.ERR_DEVICE, learn ? "Slot " + slot + " is taken" : "Slot " + slot + " is empty");
            }
            return answer(AugustLockProtocol.OK, new JSONObject().put("slot", slot).put("type", type).toString());
        } else if (op == AugustLockProtocol.Op.WIFI_SETUP) {
            return wifiSetup(plain);
        } else if (op == AugustLockProtocol.Op.CALIBRATE_MAG) {
            if (doorSensor == null) return answer(AugustLockProtocol.ERR_DEVICE, "No door sensor");
            return doorSensor.calibrate(plain);
        } else if (op != AugustLockProtocol.Op.GET_STATUS) {
            return answer(AugustLockProtocol.ERR_DEVICE, "Unsupported command " + op);
        }
        return answer(AugustLockProtocol.OK, new JSONObject().put("lockState", lockState).put("doorState", doorState).toString());
    }

    /**
     * One slice of the Wi-Fi setup parameters (its index, then its length and bytes); slice 0 starts them anew. They
     * are the name's length and bytes, then the password's; once whole, the name is the device's network.
     */
    private byte[] wifiSetup(ByteBuffer plain) throws JSONException {
        if (plain.get() == 0) wifiSetup.reset();
        byte[] slice = new byte[plain.get() & 0xff];
        plain.get(slice);
        wifiSetup.write(slice, 0, slice.length);
        byte[] params = wifiSetup.toByteArray();
        int nameLength = params[0] & 0xff;
        if (params.length < nameLength + 2 || params.length < nameLength + 2 + (params[nameLength + 1] & 0xff)) {
            return answer(AugustLockProtocol.OK, "{}");
        }
        network = new String(params, 1, nameLength, StandardCharsets.UTF_8);
        return answer(AugustLockProtocol.OK, new JSONObject().put("error", "COMM_SUCCESS").toString());
    }

    private ByteBuffer decrypt(byte[] packet) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, "AES"));
        return ByteBuffer.wrap(cipher.doFinal(packet)).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A status byte, then the text and a closing zero. */
    private static byte[] answer(byte status, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(bytes.length + 2).put(status).put(bytes).put((byte) 0).array();
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02x", b));
        return out.toString();
    }
}
