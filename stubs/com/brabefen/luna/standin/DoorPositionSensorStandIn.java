/*
 * Stand-in for a door position sensor (a device, which is not rebuilt). Its calibration comes to it through the lock
 * it is fitted to (LockPeripheralStandIn.fitDoorSensor), as the lock protocol's magnetometer calibration command
 * (com.august.ble2.proto.AugustLockProtocol.augLockCmdCalibrateMag: door state, bolt state, mode, commit, reset): a
 * reset forgets the positions taken so far and the calibration kept, an update takes the door state it names as a position, and a commit
 * keeps them as the sensor's calibration (refused unless both the open and the closed position were taken). Its own
 * Bluetooth side takes a firmware update on the OTA service, in the keypad protocol stand-in's OTA layout
 * (com.august.ble2.proto.keypad.KeypadConstants: the step's ordinal, then little-endian arguments; answered with a
 * status byte, 0 when done, JSON text and a closing zero): the transfer opened with the image's size, the image in
 * slices, its check (refused unless the whole image came), its programming (the image becomes the sensor's
 * firmware) and its end.
 */
package com.brabefen.luna.standin;

import com.august.ble2.proto.AugustLockProtocol;
import com.august.ble2.proto.keypad.KeypadConstants;
import com.august.ble2.proto.keypad.KeypadConstants.AkOtaState;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public final class DoorPositionSensorStandIn {

    /** Door states (the app's DoorState ordinals) taken since the last reset. */
    private final Set<Integer> positions = new TreeSet<>();
    private Set<Integer> calibration;
    private ByteArrayOutputStream transfer;
    private int transferSize;
    private byte[] firmware;

    /** The door states (DoorState ordinals) of the calibration kept; null before one is committed. */
    public synchronized Set<Integer> getCalibration() {
        return calibration == null ? null : new TreeSet<>(calibration);
    }

    /** The firmware image last programmed; null before any update. */
    public synchronized byte[] getFirmware() {
        return firmware;
    }

    /** A magnetometer calibration command's arguments, after its opcode; answers the lock's status and text. */
    public synchronized byte[] calibrate(ByteBuffer args) {
        int doorState = args.get();
        args.get();
        args.get();
        boolean commit = args.get() != 0;
        boolean reset = args.get() != 0;
        if (reset) {
            positions.clear();
            calibration = null;
            return answer(AugustLockProtocol.OK, "{}");
        }
        if (commit) {
            if (positions.size() < 2) return answer(AugustLockProtocol.ERR_DEVICE, "Open and closed positions are needed");
            calibration = new TreeSet<>(positions);
            return answer(AugustLockProtocol.OK, "{\"calibrated\":true}");
        }
        positions.add(doorState);
        return answer(AugustLockProtocol.OK, "{\"doorState\":" + doorState + "}");
    }

    /** Takes the packet written to the characteristic [written]; answers the notification. */
    public synchronized byte[] receive(UUID written, byte[] packet) {
        if (written.equals(KeypadConstants.Uuids.otaDataCharacteristic)) {
            if (transfer == null) return answer((byte) 1, "No transfer open");
            transfer.write(packet, 0, packet.length);
            return answer((byte) 0, "{\"received\":" + transfer.size() + "}");
        }
        if (!written.equals(KeypadConstants.Uuids.otaCommandCharacteristic)) return answer((byte) 1, "Unsupported command");
        ByteBuffer in = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        AkOtaState state = AkOtaState.values()[in.get()];
        switch (state) {
            case AK_OTA_STATE_DATA_TRANSFER:
                transferSize = in.getInt();
                transfer = new ByteArrayOutputStream();
                return answer((byte) 0, "{}");
            case AK_OTA_STATE_VERIFY:
                if (transfer == null || transfer.size() != transferSize) return answer((byte) 1, "Incomplete image");
                return answer((byte) 0, "{}");
            case AK_OTA_STATE_PROGRAM:
                if (transfer == null || transfer.size() != transferSize) return answer((byte) 1, "Incomplete image");
                firmware = transfer.toByteArray();
                transfer = null;
                return answer((byte) 0, "{}");
            case AK_OTA_STATE_COMPLETED:
                return answer((byte) 0, "{}");
            default:
                transfer = null;
                return answer((byte) 0, "{}");
        }
    }

    private static byte[] answer(byte status, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(bytes.length + 2).put(status).put(bytes).put((byte) 0).array();
    }
}
