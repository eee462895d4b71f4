// Stand-in for the keypad side of the lock BLE protocol library (package com.august.ble2, not
// served by any registry): the builders of the commands the app queues for a keypad, written from
// their callers. Own, plain layout: each command is appended to the queue buffer as one command
// byte followed by its arguments in little-endian order, so several commands can share a buffer.
package com.august.ble2.proto.keypad;

import com.august.ble2.proto.keypad.KeypadConstants.AkParam;
import com.august.ble2.proto.keypad.KeypadConstants.AslError;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class KeypadCentral {

    /** Command bytes of the queued commands that carry no parameter of their own. */
    private static final byte SET_LOCK_UUID = (byte) 0x80;
    private static final byte SET_LOCK_HANDSHAKE_KEY = (byte) 0x81;
    private static final byte SET_KEYPAD_HANDSHAKE_KEY = (byte) 0x82;
    private static final byte HANGUP = (byte) 0x83;

    private KeypadCentral() {
    }

    /** Sets a keypad parameter; the command byte is the parameter's ordinal. */
    public static AslError ak_central_set_params(ByteBuffer queue, AkParam param, int value) {
        return append(queue, (byte) param.ordinal(), value);
    }

    /** Registers or removes (by [param]) the fingerprint in [slot], stamped with [timestamp]. */
    public static AslError ak_central_set_fingerprint(ByteBuffer queue, AkParam param, int slot, long timestamp) {
        return append(queue, (byte) param.ordinal(), slot, timestamp);
    }

    public static AslError ak_central_set_lock_uuid(ByteBuffer queue, ByteBuffer lockUuid) {
        return append(queue, SET_LOCK_UUID, lockUuid);
    }

    public static AslError ak_central_set_lock_handshake_key(ByteBuffer queue, ByteBuffer key) {
        return append(queue, SET_LOCK_HANDSHAKE_KEY, key);
    }

    public static AslError ak_central_set_keypad_handshake_key(ByteBuffer queue, ByteBuffer key) {
        return append(queue, SET_KEYPAD_HANDSHAKE_KEY, key);
    }

    /** Queues the end of the session: the keypad hangs up once the commands before it are done. */
    public static AslError ak_central_queue_hangup(ByteBuffer queue) {
        return append(queue, HANGUP);
    }

    private static AslError append(ByteBuffer queue, byte command, Object... args) {
        if (queue == null) {
            return AslError.ASL_ERR_GENERIC;
        }
        try {
            queue.order(ByteOrder.LITTLE_ENDIAN);
            queue.put(command);
            for (Object arg : args) {
                if (arg instanceof Integer) {
                    queue.putInt((Integer) arg);
                } else if (arg instanceof Long) {
                    queue.putLong((Long) arg);
                } else {
                    ByteBuffer bytes = ((ByteBuffer) arg).duplicate();
                    bytes.rewind();
                    queue.put(bytes);
                }
            }
            return AslError.ASL_SUCCESS;
        } catch (BufferOverflowException e) {
            return AslError.ASL_ERR_GENERIC;
        }
    }
}
