// Stand-in for the lock BLE protocol library's message codec (package com.august.ble2, not served
// by any registry). Own, plain packet layout, written from its callers: a command packet is one
// opcode byte followed by its arguments in little-endian order; a response packet is one status
// byte followed by a zero-terminated UTF-8 text. Every builder returns OK or an error code, which
// validateResult turns into an exception.
package com.august.ble2.proto;

import com.august.ble2.exceptions.BluetoothMessagingException;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class AugustLockProtocol {

    public static final byte OK = 0;
    public static final byte ERR_NO_BUFFER = 1;
    public static final byte ERR_OVERFLOW = 2;
    public static final byte ERR_BAD_PACKET = 3;
    public static final byte ERR_DEVICE = 4;

    /** Size of one command packet. */
    public static final int COMMAND_SIZE = 64;

    /** Opcodes of the command packets. */
    public static final class Op {
        public static final byte SEC_INIT = 0x01;
        public static final byte SEC_MOBILE_KEY = 0x02;
        public static final byte SEC_TERMINATE = 0x03;
        public static final byte SEC_TERMINATE_UNAUTHORIZED = 0x04;
        public static final byte SEC_HK_UPPER = 0x05;
        public static final byte SEC_HK_LOWER = 0x06;
        public static final byte SEC_HK_COMMIT = 0x07;
        public static final byte SEC_HK_DELETE = 0x08;
        public static final byte SET_PARAMETER = 0x10;
        public static final byte SET_RTC = 0x11;
        public static final byte SET_TIME_ZONE = 0x12;
        public static final byte CALIBRATE_MAG = 0x13;
        public static final byte CALIBRATE_DPS = 0x14;
        public static final byte CALIBRATE_HPS = 0x15;
        public static final byte SET_KEYPAD_KEY = 0x20;
        public static final byte COMMIT_KEYPAD_KEY = 0x21;
        public static final byte COMMIT_KEYPAD_SLOT2 = 0x22;
        public static final byte CLEAR_KEYPAD_KEY = 0x23;
        public static final byte CLEAR_ALL_KEYPAD_KEYS = 0x24;
        public static final byte SET_KEYPAD_SCHEDULE = 0x25;
        public static final byte SET_ACCESS_SCHEDULE = 0x26;
        public static final byte SET_ACCESS_SCHEDULE_SLOT2 = 0x27;
        public static final byte UNLOCK_KEY = 0x28;
        public static final byte CREDENTIAL_LEARN = 0x29;
        public static final byte CREDENTIAL_REMOVE = 0x2A;
        public static final byte GET_KEYPAD_KEY = 0x2B;
        public static final byte SET_SCHEDULED_OP = 0x30;
        public static final byte SET_OUTPUT_CONFIG = 0x31;
        public static final byte CLEAR_IO_CONFIG = 0x32;
        public static final byte SET_CLIENT_BLE_ADDRESS = 0x33;
        public static final byte EXT_MODULE = 0x34;
        public static final byte ZWAVE = 0x35;
        public static final byte MATTER_COMMISSION = 0x36;
        public static final byte UNITY_PARAMETERS = 0x37;
        public static final byte GET_UNITY_PARAMETERS = 0x38;
        public static final byte GET_UNITY_HOST_LOCK_INFO = 0x39;
        public static final byte GET_UNITY_LOCK_FW_VERSIONS = 0x3A;
        public static final byte WIFI_SETUP_MODE = 0x40;
        public static final byte WIFI_SETUP = 0x41;
        public static final byte OPERATE = 0x50;
        public static final byte GET_STATUS = 0x51;
        public static final byte NO_OP = 0x52;
        public static final byte GET_PARAMETER = 0x53;
        public static final byte GET_LOG = 0x54;
        public static final byte FACTORY_RESET = 0x55;
        public static final byte HOST_FACTORY_RESET = 0x56;

        private Op() {
        }
    }

    /** What an OPERATE command has the lock do. */
    public static final class Operation {
        public static final byte LOCK = 1;
        public static final byte UNLOCK = 2;
        public static final byte UNLATCH = 3;
        public static final byte SECURE = 4;
        public static final byte CALIBRATE = 5;

        private Operation() {
        }
    }

    private AugustLockProtocol() {
    }

    public static ByteBuffer prepareCommandBuffer() {
        return ByteBuffer.allocateDirect(COMMAND_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static void validateResult(byte result) throws BluetoothMessagingException {
        validateResult((int) result);
    }

    public static void validateResult(int result) throws BluetoothMessagingException {
        if (result != OK) {
            throw new BluetoothMessagingException("Protocol error " + result);
        }
    }

    /** Writes [op] and then each argument (Byte, Short, Integer, Long, byte[], ByteBuffer, String). */
    static byte encode(ByteBuffer buffer, byte op, Object... args) {
        if (buffer == null) {
            return ERR_NO_BUFFER;
        }
        try {
            buffer.clear();
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put(op);
            for (Object arg : args) {
                if (arg instanceof Byte) {
                    buffer.put((Byte) arg);
                } else if (arg instanceof Short) {
                    buffer.putShort((Short) arg);
                } else if (arg instanceof Integer) {
                    buffer.putInt((Integer) arg);
                } else if (arg instanceof Long) {
                    buffer.putLong((Long) arg);
                } else if (arg instanceof Boolean) {
                    buffer.put((byte) (((Boolean) arg) ? 1 : 0));
                } else if (arg instanceof byte[]) {
                    byte[] bytes = (byte[]) arg;
                    buffer.put((byte) bytes.length).put(bytes);
                } else if (arg instanceof ByteBuffer) {
                    ByteBuffer source = ((ByteBuffer) arg).duplicate();
                    source.rewind();
                    byte[] bytes = new byte[source.remaining()];
                    source.get(bytes);
                    buffer.put((byte) bytes.length).put(bytes);
                } else if (arg instanceof String) {
                    byte[] bytes = ((String) arg).getBytes(StandardCharsets.UTF_8);
                    buffer.put((byte) bytes.length).put(bytes);
                } else if (arg != null) {
                    return ERR_BAD_PACKET;
                }
            }
            buffer.flip();
            return OK;
        } catch (BufferOverflowException e) {
            return ERR_OVERFLOW;
        }
    }

    /** Reads a response packet: a status byte, then text copied into [out] with a closing zero. */
    static byte decode(ByteBuffer in, ByteBuffer out) {
        if (in == null || out == null) {
            return ERR_NO_BUFFER;
        }
        ByteBuffer source = in.duplicate();
        source.rewind();
        if (!source.hasRemaining()) {
            return ERR_BAD_PACKET;
        }
        byte status = source.get();
        out.clear();
        while (source.hasRemaining() && out.remaining() > 1) {
            byte b = source.get();
            if (b == 0) {
                break;
            }
            out.put(b);
        }
        out.put((byte) 0);
        out.rewind();
        return status == OK ? OK : ERR_DEVICE;
    }

    public static byte parseResponsePacket(ByteBuffer in, ByteBuffer out) {
        return decode(in, out);
    }

    public static byte parseSecurityResponsePacket(ByteBuffer in, ByteBuffer out) {
        return decode(in, out);
    }

    // Security (handshake)

    public static byte augLockCmdSecurityInitializationCommandWithIndex(ByteBuffer buffer, int rand1, int rand2, byte index) {
        return encode(buffer, Op.SEC_INIT, rand1, rand2, index);
    }

    public static byte augLockCmdSecuritySendMobileKeyWithIndex(ByteBuffer buffer, int rand1, int rand2, byte index) {
        return encode(buffer, Op.SEC_MOBILE_KEY, rand1, rand2, index);
    }

    public static byte augLockCmdSecurityTerminate(ByteBuffer buffer) {
        return encode(buffer, Op.SEC_TERMINATE);
    }

    public static byte augLockCmdSecurityTerminateBeforeAuthorized(ByteBuffer buffer) {
        return encode(buffer, Op.SEC_TERMINATE_UNAUTHORIZED);
    }

    public static byte augLockCmdSecurityWriteUpperHandshakeKeyBytes(ByteBuffer buffer, ByteBuffer key) {
        return encode(buffer, Op.SEC_HK_UPPER, key);
    }

    public static byte augLockCmdSecurityWriteLowerHandshakeKeyBytes(ByteBuffer buffer, ByteBuffer key) {
        return encode(buffer, Op.SEC_HK_LOWER, key);
    }

    public static byte augLockCmdSecurityCommitHandshakeKey(ByteBuffer buffer, ByteBuffer key, int slot) {
        return encode(buffer, Op.SEC_HK_COMMIT, key, (byte) slot);
    }

    public static byte augLockCmdSecurityDeleteHandshakeKey(ByteBuffer buffer, int slot) {
        return encode(buffer, Op.SEC_HK_DELETE, (byte) slot);
    }

    // Lock operation

    /** Has the lock perform [operation] (an {@link Operation}); the answer tells its lockState and doorState. */
    public static byte augLockCmdOperate(ByteBuffer buffer, byte operation) {
        return encode(buffer, Op.OPERATE, operation);
    }

    /** Asks the lock for its bolt and door state (lockState, doorState). */
    public static byte augLockCmdGetStatus(ByteBuffer buffer) {
        return encode(buffer, Op.GET_STATUS);
    }

    /** Asks the lock for its status item [name] (for example "RTC"); the answer tells its value. */
    public static byte augLockCmdGetStatus(ByteBuffer buffer, String name) {
        return encode(buffer, Op.GET_STATUS, name);
    }

    /** A command that does nothing but keep the link in use. */
    public static byte augLockCmdNoOp(ByteBuffer buffer) {
        return encode(buffer, Op.NO_OP);
    }

    /** Asks the lock for its next unread log event. */
    public static byte augLockCmdGetLog(ByteBuffer buffer) {
        return encode(buffer, Op.GET_LOG);
    }

    /** Wipes what [flags] names (0: the settings back to factory defaults). */
    public static byte augLockCmdFactoryReset(ByteBuffer buffer, int flags) {
        return encode(buffer, Op.FACTORY_RESET, flags);
    }

    /** Resets the host lock the module is fitted to. */
    public static byte augLockCmdHostFactoryReset(ByteBuffer buffer) {
        return encode(buffer, Op.HOST_FACTORY_RESET);
    }

    // Settings

    /** Asks the lock for the value of its parameter [parameter]. */
    public static byte augLockCmdGetParameter(ByteBuffer buffer, String parameter) {
        return encode(buffer, Op.GET_PARAMETER, parameter);
    }

    /** Asks the lock for the values of the [count] settings whose codes are in [codes]. */
    public static byte augLockGetUnityParameters(ByteBuffer buffer, ByteBuffer codes, byte count) {
        return encode(buffer, Op.GET_UNITY_PARAMETERS, codes, count);
    }

    /** Asks a module for the model, product and firmware of the host lock it is fitted to. */
    public static byte augLockCmdGetUnityHostLockInfo(ByteBuffer buffer) {
        return encode(buffer, Op.GET_UNITY_HOST_LOCK_INFO);
    }

    /** Asks a module for the firmware versions of its host lock's chips. */
    public static byte augLockCmdGetUnityLockFWVersions(ByteBuffer buffer) {
        return encode(buffer, Op.GET_UNITY_LOCK_FW_VERSIONS);
    }

    public static byte augLockCmdSetParameter(ByteBuffer buffer, String parameter, int value) {
        return encode(buffer, Op.SET_PARAMETER, parameter, value);
    }

    public static byte augLockCmdSetParameter(ByteBuffer buffer, String parameter, boolean value) {
        return encode(buffer, Op.SET_PARAMETER, parameter, value ? 1 : 0);
    }

    public static byte augLockCmdSetRTC(ByteBuffer buffer, long epochSeconds) {
        return encode(buffer, Op.SET_RTC, (int) epochSeconds);
    }

    public static byte augLockCmdSetTimeZone(ByteBuffer buffer, byte initialOffset, byte transition1Offset,
                                             byte transition2Offset, long transition1Time, long transition2Time) {
        return encode(buffer, Op.SET_TIME_ZONE, initialOffset, transition1Offset, transition2Offset,
                (int) transition1Time, (int) transition2Time);
    }

    public static byte augLockCmdCalibrateMag(ByteBuffer buffer, byte doorState, byte lockState, int mode,
                                              int commit, int reset) {
        return encode(buffer, Op.CALIBRATE_MAG, doorState, lockState, (byte) mode, (byte) commit, (byte) reset);
    }

    public static byte augLockCmdCalibrateDPS(ByteBuffer buffer, int state) {
        return encode(buffer, Op.CALIBRATE_DPS, (byte) state);
    }

    public static byte augLockCmdCalibrateHPS(ByteBuffer buffer, int state) {
        return encode(buffer, Op.CALIBRATE_HPS, (byte) state);
    }

    // Keypad codes and credentials

    public static byte augLockCmdSetKeypadKeyWithCredentialType(ByteBuffer buffer, ByteBuffer key, byte type) {
        return encode(buffer, Op.SET_KEYPAD_KEY, key, type);
    }

    public static byte augLockCmdCommitKeypadWithCredentialType(ByteBuffer buffer, ByteBuffer key, int slot, byte type) {
        return encode(buffer, Op.COMMIT_KEYPAD_KEY, key, (short) slot, type);
    }

    public static byte augLockCmdCommitKeypadSlotTwobytes(ByteBuffer buffer, ByteBuffer key, int slot, byte type) {
        return encode(buffer, Op.COMMIT_KEYPAD_SLOT2, key, (short) slot, type);
    }

    public static byte augLockCmdClearKeypadKeyWithCredentialType(ByteBuffer buffer, ByteBuffer key, int slot, byte type) {
        return encode(buffer, Op.CLEAR_KEYPAD_KEY, key, (short) slot, type);
    }

    public static byte augLockCmdClearAllKeypadKeys(ByteBuffer buffer) {
        return encode(buffer, Op.CLEAR_ALL_KEYPAD_KEYS);
    }

    /** Clears every keypad code; [includingMaster]: the master code too. */
    public static byte augLockCmdClearAllKeypadKeys(ByteBuffer buffer, boolean includingMaster) {
        return encode(buffer, Op.CLEAR_ALL_KEYPAD_KEYS, includingMaster);
    }

    /** Asks the lock for the master code kept in [slot] (-1: its own master slot); the answer tells "pin" and "slot". */
    public static byte augLockCmdGetMasterKeypadKey(ByteBuffer buffer, int slot) {
        return encode(buffer, Op.GET_KEYPAD_KEY, (short) slot);
    }

    public static byte augLockCmdSetKeypadScheduleWithCredentialType(ByteBuffer buffer, byte accessType, int start,
                                                                    int end, byte credentialType) {
        return encode(buffer, Op.SET_KEYPAD_SCHEDULE, accessType, start, end, credentialType);
    }

    public static byte augSetAccessSchedule(ByteBuffer buffer, byte slot, byte user, byte accessType, int start, int end) {
        return encode(buffer, Op.SET_ACCESS_SCHEDULE, slot, user, accessType, start, end);
    }

    public static byte augSetAccessScheduleSlotTwobytes(ByteBuffer buffer, int slot, byte user, byte accessType,
                                                        int start, int end) {
        return encode(buffer, Op.SET_ACCESS_SCHEDULE_SLOT2, (short) slot, user, accessType, start, end);
    }

    public static byte augLockCmdUnlockKey(ByteBuffer buffer, ByteBuffer key) {
        return encode(buffer, Op.UNLOCK_KEY, key);
    }

    public static byte augLockEnterCredentialLearnMode(ByteBuffer buffer, byte slot, byte credentialType, byte keycodeFlag,
                                                       ByteBuffer keycode) {
        return encode(buffer, Op.CREDENTIAL_LEARN, slot, credentialType, keycodeFlag, keycode);
    }

    public static byte augLockRemoveCredential(ByteBuffer buffer, byte slot, byte credentialType) {
        return encode(buffer, Op.CREDENTIAL_REMOVE, slot, credentialType);
    }

    // Other lock functions

    public static byte augLockCmdSetScheduledOperation(ByteBuffer buffer, byte index, byte operation, byte recurring,
                                                       ByteBuffer action, int startHour, int startMinute,
                                                       int endHour, int endMinute, int days, int flags) {
        return encode(buffer, Op.SET_SCHEDULED_OP, index, operation, recurring, action, (byte) startHour,
                (byte) startMinute, (byte) endHour, (byte) endMinute, (byte) days, (byte) flags);
    }

    public static byte augLockCmdSetOutputConfig(ByteBuffer buffer, int id, int behavior, int activationLength) {
        return encode(buffer, Op.SET_OUTPUT_CONFIG, (byte) id, (byte) behavior, activationLength);
    }

    public static byte augLockCmdClearIOConfig(ByteBuffer buffer, int id, int ioType) {
        return encode(buffer, Op.CLEAR_IO_CONFIG, (byte) id, (byte) ioType);
    }

    public static byte augLockCmdSetClientBLEAddress(ByteBuffer buffer, int type, ByteBuffer macAddress) {
        return encode(buffer, Op.SET_CLIENT_BLE_ADDRESS, (byte) type, macAddress);
    }

    public static byte augLockExtModuleCommand(ByteBuffer buffer, byte action) {
        return encode(buffer, Op.EXT_MODULE, action);
    }

    public static byte augLockCmdZWave(ByteBuffer buffer, byte action) {
        return encode(buffer, Op.ZWAVE, action);
    }

    public static byte augLockCmdMatterCommission(ByteBuffer buffer) {
        return encode(buffer, Op.MATTER_COMMISSION);
    }

    public static byte augLockSetUnityParameters(ByteBuffer buffer, ByteBuffer codes, ByteBuffer values, byte count) {
        return encode(buffer, Op.UNITY_PARAMETERS, codes, values, count);
    }

    public static byte augLockCmdWiFiSetupMode(ByteBuffer buffer, byte type, int time) {
        return encode(buffer, Op.WIFI_SETUP_MODE, type, time);
    }

    public static byte augLockWifiSetupParams(ByteBuffer buffer, ByteBuffer ssid, ByteBuffer password, byte security,
                                              int a, int b, int c) {
        return encode(buffer, Op.WIFI_SETUP, ssid, password, security, a, b, c);
    }

    public static byte augLockCmdWiFiSetup(ByteBuffer buffer, byte index, ByteBuffer slice) {
        return encode(buffer, Op.WIFI_SETUP, index, slice);
    }
}
