/*
 * Stand-in for a keypad's Bluetooth side (a device, which is not rebuilt): what the keypad does with the packets the
 * app writes to its services, in the keypad protocol stand-in's own layout (com.august.ble2.proto.keypad.KeypadCentral:
 * a command byte, the parameter's ordinal, then little-endian arguments), and the answer it notifies back (a status
 * byte, 0 when done, then JSON text and a closing zero). On its secure service: its firmware version (under its chip's
 * name, "keypad"), a fingerprint's registration in a slot with the key code the keypad then sends the lock for it
 * (refused when the slot holds one) and its removal (refused when the slot holds none). On its OTA service a
 * firmware update: the transfer opened with the image's size, the image in slices, its check (refused unless the
 * whole image came), its programming (the image becomes the keypad's firmware) and its end.
 */
package com.brabefen.luna.standin;

import com.august.ble2.proto.keypad.KeypadConstants;
import com.august.ble2.proto.keypad.KeypadConstants.AkOtaState;
import com.august.ble2.proto.keypad.KeypadConstants.AkParam;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class KeypadPeripheralStandIn {

    private final String firmwareVersion;
    /** Fingerprints by slot: the key code sent for each. */
    private final Map<Integer, String> fingerprints = new TreeMap<>();
    private ByteArrayOutputStream transfer;
    private int transferSize;
    private byte[] firmware;

    /** A keypad that runs firmware [firmwareVersion]. */
    public KeypadPeripheralStandIn(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    /** The slots that hold a fingerprint, each with its key code. */
    public synchronized Map<Integer, String> getFingerprints() {
        return new TreeMap<>(fingerprints);
    }

    /** The firmware image last programmed; null before any update. */
    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /** Takes the packet written to the characteristic [written]; answers the notification. */
    public synchronized byte[] receive(UUID written, byte[] packet) {
        try {
            if (written.equals(KeypadConstants.Uuids.secureWriteCharacteristic)) return command(packet);
            if (written.equals(KeypadConstants.Uuids.otaDataCharacteristic)) return data(packet);
            return ota(packet);
        } catch (Exception e) {
            return answer(1, String.valueOf(e.getMessage()));
        }
    }

    private byte[] command(byte[] packet) throws JSONException {
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        AkParam param = AkParam.values()[in.get()];
        switch (param) {
            case AK_GET_FW_VERSION:
                return answer(0, new JSONObject().put("chip", "keypad").put("version", firmwareVersion).toString());
            case AK_FINGERPRINT_REGISTER: {
                int slot = in.getInt();
                in.getLong();
                byte[] code = new byte[in.remaining()];
                in.get(code);
                if (fingerprints.containsKey(slot)) return answer(1, "Slot " + slot + " is taken");
                fingerprints.put(slot, new String(code, StandardCharsets.UTF_8));
                return answer(0, new JSONObject().put("slot", slot).toString());
            }
            case AK_FINGERPRINT_REMOVE: {
                int slot = in.getInt();
                if (fingerprints.remove(slot) == null) return answer(1, "Slot " + slot + " is empty");
                return answer(0, new JSONObject().put("slot", slot).toString());
            }
            default:
                return answer(1, "Unsupported command " + param);
        }
    }

    private byte[] ota(byte[] packet) {
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        AkOtaState state = AkOtaState.values()[in.get()];
        switch (state) {
            case AK_OTA_STATE_DATA_TRANSFER:
                transferSize = in.getInt();
                transfer = new ByteArrayOutputStream();
                return answer(0, "{}");
            case AK_OTA_STATE_VERIFY:
                if (transfer == null || transfer.size() != transferSize) return answer(1, "Incomplete image");
                return answer(0, "{}");
            case AK_OTA_STATE_PROGRAM:
                if (transfer == null || transfer.size() != transferSize) return answer(1, "Incomplete image");
                firmware = transfer.toByteArray();
                transfer = null;
                return answer(0, "{}");
            case AK_OTA_STATE_COMPLETED:
                return answer(0, "{}");
            default:
                transfer = null;
                return answer(0, "{}");
        }
    }

    private byte[] data(byte[] packet) {
        if (transfer == null) return answer(1, "No transfer open");
        transfer.write(packet, 0, packet.length);
        return answer(0, "{\"received\":" + transfer.size() + "}");
    }

    private static byte[] answer(int status, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(bytes.length + 2).put((byte) status).put(bytes).put((byte) 0).array();
    }
}
