/*
 * Stand-in for a lock's Bluetooth side (a device, which is not rebuilt): what the lock does with the
 * packets the app writes to its lock service, in the protocol library stand-in's own layout
 * (com.august.ble2.proto.AugustLockProtocol), and the answer it notifies back. The handshake: the
 * cloud's opening packet (the app's two random values) is answered with those values and two of the
 * lock's own; the session key is the four values, little-endian; the encrypted confirm is answered
 * with its two values. After that it takes encrypted commands: operate (lock, unlock, unlatch, secure)
 * and status, answered with its bolt and door state (INIT, its door sensor not set up, while the door sensor
 * fitted to it keeps no calibration); a credential's learn (refused when the slot
 * already holds one of that kind) and removal (refused when it holds none); the Wi-Fi setup, the home
 * network's name and password in slices (answered COMM_SUCCESS once whole), as an alarm hub takes it
 * over the same protocol; once whole, the network's name is handed to the Wi-Fi module fitted to it, if any. It also takes its settings: named parameters (read back as "value"; the
 * auto-lock is two of them), module settings by code, keypad codes by kind and slot with their
 * schedules (a code another slot of its kind holds is refused KEYCODE_EXISTING_KEY), the master code
 * written, scheduled and committed in a slot, the clearing of every code (the master code's slot
 * too, when asked), its event log (one event per bolt operation, read one at a time), its module's
 * serial, relay output configs and its handle sensor calibration; the magnetometer calibration, handed to the door
 * sensor fitted to it (refused when none is). It keeps its bolt state,
 * credentials, network and all of these between links.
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
    private final java.util.Map<String, Integer> parameters = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> unitySettings = new java.util.HashMap<>();
    /** Keypad codes by "kind:slot". */
    private final java.util.Map<String, String> keyCodes = new java.util.HashMap<>();
    /** Keypad code schedules by slot: kind of schedule, start, end (seconds since 1970). */
    private final java.util.Map<Integer, int[]> schedules = new java.util.HashMap<>();
    private String pendingKeyCode;
    private int masterSlot = -1;
    private final java.util.List<JSONObject> events = new java.util.ArrayList<>();
    private int eventsRead;
    private String moduleSerial;
    private int[] wifiSetupMode;
    /** Relay outputs by id: behaviour, pulse length in milliseconds. */
    private final java.util.Map<Integer, int[]> outputs = new java.util.HashMap<>();
    private int angle;
    private int handleCalibration = -1;
    private DoorPositionSensorStandIn doorSensor;
    private java.util.function.Consumer<String> wifiModule;

    /** Fits [sensor] to the lock: the lock hands it the door sensor's calibration commands. */
    public synchronized void fitDoorSensor(DoorPositionSensorStandIn sensor) {
        doorSensor = sensor;
    }

    /** Fits a Wi-Fi [module] to the lock: the lock hands it the name of each network it is given whole. */
    public synchronized void fitWifiModule(java.util.function.Consumer<String> module) {
        wifiModule = module;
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

    /** The lock parameter [name]'s value; 0 before any is written. */
    public synchronized int getParameter(String name) {
        return parameters.getOrDefault(name, 0);
    }

    /** Sets the lock parameter [name] at the lock itself, as its own menu does. */
    public synchronized void setParameterAtLock(String name, int value) {
        parameters.put(name, value);
    }

    /** Sets the module setting of [code] at the lock itself, as its own menu does. */
    public synchronized void setUnitySettingAtLock(int code, int value) {
        unitySettings.put(code, value);
    }

    /** The module setting of [code]; null while none is written. */
    public synchronized Integer getUnitySetting(int code) {
        return unitySettings.get(code);
    }

    /** The keypad code of kind [type] (0 PIN, 5 inside-door PIN) in [slot]; null when the slot is empty. */
    public synchronized String getKeyCode(int type, int slot) {
        return keyCodes.get(type + ":" + slot);
    }

    /** The schedule of the code in [slot] (kind, start, end); null when none was written. */
    public synchronized int[] getSchedule(int slot) {
        return schedules.get(slot);
    }

    /** Sets the master code at the lock itself, as its owner does with the lock's own keys: [slot] becomes its master slot. */
    public synchronized void setMasterCodeAtLock(int slot, String pin) {
        masterSlot = slot;
        keyCodes.put("0:" + slot, pin);
    }

    /** Adds the PIN [pin] in [slot] at the lock itself, as its owner does on the lock's own keypad. */
    public synchronized void addKeyCodeAtLock(int slot, String pin) {
        keyCodes.put("0:" + slot, pin);
    }

    /** Fits a module whose serial number is [serial]. */
    public synchronized void fitModule(String serial) {
        moduleSerial = serial;
    }

    /** The Wi-Fi module's setup mode last asked for: its type and seconds; null while none was. */
    public synchronized int[] getWifiSetupMode() {
        return wifiSetupMode;
    }

    /** The relay output [id]'s behaviour and pulse length in milliseconds; null while none is set. */
    public synchronized int[] getOutput(int id) {
        return outputs.get(id);
    }

    /** Turns the bolt by hand to [degrees], as the position sensor then counts it. */
    public synchronized void turnBoltTo(int degrees) {
        angle = degrees;
    }

    /** The handle position last recorded (1 closed, 0 opened); -1 before. */
    public synchronized int getHandleCalibration() {
        return handleCalibration;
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
            events.add(new JSONObject().put("action", lockState).put("time", System.currentTimeMillis()));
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
        } else if (op == AugustLockProtocol.Op.GET_STATUS && (plain.get(plain.position()) & 0xff) > 0) {
            return statusItem(text(plain));
        } else if (op != AugustLockProtocol.Op.GET_STATUS) {
            return settings(op, plain);
        }
        return answer(AugustLockProtocol.OK, new JSONObject().put("lockState", lockState).put("doorState", doorState()).toString());
    }

    /** The door state it reports: INIT while the door sensor fitted to it keeps no calibration (DoorSense not set up). */
    private String doorState() {
        return doorSensor != null && doorSensor.getCalibration() == null ? "INIT" : doorState;
    }

    /** A status item: the count of unread events, the module's serial or the bolt's angle, as "value"; any other, the status. */
    private byte[] statusItem(String name) throws JSONException {
        Object value;
        switch (name) {
            case "LOCK_EVENTS_UNREAD":
                value = events.size() - eventsRead;
                break;
            case "EXT_MODULE_SERIAL":
                if (moduleSerial == null) return answer(AugustLockProtocol.ERR_DEVICE, "No module");
                value = moduleSerial;
                break;
            case "CURRENT_ANGLE":
                value = angle;
                break;
            default:
                return answer(AugustLockProtocol.OK, new JSONObject().put("lockState", lockState).put("doorState", doorState()).toString());
        }
        return answer(AugustLockProtocol.OK, new JSONObject().put("value", value).toString());
    }

    /** The commands on the lock's settings, codes, log, outputs and calibration. */
    private byte[] settings(byte op, ByteBuffer plain) throws JSONException {
        switch (op) {
            case AugustLockProtocol.Op.GET_PARAMETER: {
                String name = text(plain);
                return answer(AugustLockProtocol.OK, new JSONObject().put("value", getParameter(name)).toString());
            }
            case AugustLockProtocol.Op.SET_PARAMETER: {
                String name = text(plain);
                parameters.put(name, plain.getInt());
                return answer(AugustLockProtocol.OK, new JSONObject().put("value", getParameter(name)).toString());
            }
            case AugustLockProtocol.Op.GET_UNITY_PARAMETERS:
            case AugustLockProtocol.Op.UNITY_PARAMETERS: {
                byte[] codes = bytes(plain);
                JSONObject values = new JSONObject();
                if (op == AugustLockProtocol.Op.UNITY_PARAMETERS) {
                    ByteBuffer shorts = ByteBuffer.wrap(bytes(plain)).order(ByteOrder.LITTLE_ENDIAN);
                    for (byte code : codes) unitySettings.put((int) code, (int) shorts.getShort());
                }
                for (byte code : codes) {
                    if (unitySettings.containsKey((int) code)) values.put(String.valueOf(code), unitySettings.get((int) code));
                }
                return answer(AugustLockProtocol.OK, new JSONObject().put("values", values).toString());
            }
            case AugustLockProtocol.Op.SET_KEYPAD_KEY:
                pendingKeyCode = text(plain);
                return answer(AugustLockProtocol.OK, "{}");
            case AugustLockProtocol.Op.COMMIT_KEYPAD_SLOT2: {
                String pin = text(plain);
                int slot = plain.getShort() & 0xffff;
                int type = plain.get() & 0xff;
                for (java.util.Map.Entry<String, String> code : keyCodes.entrySet()) {
                    if (code.getValue().equals(pin) && code.getKey().startsWith(type + ":") && !code.getKey().equals(type + ":" + slot)) {
                        return answer(AugustLockProtocol.ERR_DEVICE, "KEYCODE_EXISTING_KEY");
                    }
                }
                keyCodes.put(type + ":" + slot, pin);
                pendingKeyCode = null;
                return answer(AugustLockProtocol.OK, new JSONObject().put("slot", slot).toString());
            }
            case AugustLockProtocol.Op.CLEAR_KEYPAD_KEY: {
                text(plain);
                int slot = plain.getShort() & 0xffff;
                keyCodes.remove((plain.get() & 0xff) + ":" + slot);
                schedules.remove(slot);
                return answer(AugustLockProtocol.OK, new JSONObject().put("slot", slot).toString());
            }
            case AugustLockProtocol.Op.CLEAR_ALL_KEYPAD_KEYS: {
                boolean all = plain.get() != 0;
                String master = keyCodes.get("0:" + masterSlot);
                keyCodes.clear();
                schedules.clear();
                if (!all && master != null) keyCodes.put("0:" + masterSlot, master);
                return answer(AugustLockProtocol.OK, "{}");
            }
            case AugustLockProtocol.Op.SET_ACCESS_SCHEDULE_SLOT2: {
                int slot = plain.getShort() & 0xffff;
                plain.get();
                schedules.put(slot, new int[] {plain.get(), plain.getInt(), plain.getInt()});
                return answer(AugustLockProtocol.OK, new JSONObject().put("slot", slot).toString());
            }
            case AugustLockProtocol.Op.GET_KEYPAD_KEY: {
                int slot = plain.getShort();
                if (slot < 0) slot = masterSlot;
                String pin = keyCodes.get("0:" + slot);
                if (pin == null) return answer(AugustLockProtocol.ERR_DEVICE, "No code in slot " + slot);
                return answer(AugustLockProtocol.OK, new JSONObject().put("pin", pin).put("slot", slot).toString());
            }
            case AugustLockProtocol.Op.GET_LOG:
                if (eventsRead == events.size()) return answer(AugustLockProtocol.ERR_DEVICE, "No unread events");
                return answer(AugustLockProtocol.OK, events.get(eventsRead++).toString());
            case AugustLockProtocol.Op.SET_OUTPUT_CONFIG: {
                int id = plain.get() & 0xff;
                int behaviour = plain.get() & 0xff;
                outputs.put(id, new int[] {behaviour, plain.getInt()});
                return answer(AugustLockProtocol.OK, "{}");
            }
            case AugustLockProtocol.Op.WIFI_SETUP_MODE:
                wifiSetupMode = new int[] {plain.get() & 0xff, plain.getInt()};
                return answer(AugustLockProtocol.OK, "{}");
            case AugustLockProtocol.Op.CALIBRATE_HPS:
                handleCalibration = plain.get();
                return answer(AugustLockProtocol.OK, "{}");
            default:
                return answer(AugustLockProtocol.ERR_DEVICE, "Unsupported command " + op);
        }
    }

    /** A length byte and that many bytes. */
    private static byte[] bytes(ByteBuffer plain) {
        byte[] bytes = new byte[plain.get() & 0xff];
        plain.get(bytes);
        return bytes;
    }

    private static String text(ByteBuffer plain) {
        return new String(bytes(plain), StandardCharsets.UTF_8);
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
        if (wifiModule != null) wifiModule.accept(network);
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
