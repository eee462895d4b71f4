// Stand-in for the keypad constants of the lock BLE protocol library (package com.august.ble2, not
// served by any registry): the parameter, state, error, event and update-state enums, the GATT
// UUIDs and the sizes of the buffers the app allocates for the keypad session, as its callers use
// them. The UUIDs are this stand-in's own (its peer is the project's own stand-in keypad).
package com.august.ble2.proto.keypad;

import java.util.UUID;

public final class KeypadConstants {

    /** Keypad parameters; a packet's command number is the constant's ordinal. */
    public enum AkParam {
        IR_50CM_STDDEV,
        IR_50CM_AVG,
        IR_30CM_STDDEV,
        IR_30CM_AVG,
        ALS_AVG,
        AK_FINGERPRINT_REGISTER,
        AK_FINGERPRINT_REMOVE,
        AK_GET_FW_VERSION,
        AK_AUDIO_VOLUME,
        AK_LED_BRIGHTNESS,
        AK_ALS_ENABLE,
        AK_DOORBELL_ENABLE
    }

    public enum AkState {
        AK_STATE_AUTHENTICATED,
        AK_STATE_ERROR
    }

    public enum AslError {
        ASL_SUCCESS,
        ASL_ERR_GENERIC,
        ASL_ERR_NO_MESSAGES
    }

    public enum AslEvent {
        ASL_EVENT_CONNECTION,
        ASL_EVENT_INDICATE_SEC,
        ASL_EVENT_WRITE_SEC
    }

    /** Steps of a keypad firmware update, in the order they are passed. */
    public enum AkOtaState {
        AK_OTA_STATE_DATA_TRANSFER,
        AK_OTA_STATE_VERIFY,
        AK_OTA_STATE_PROGRAM,
        AK_OTA_STATE_COMPLETED,
        AK_OTA_STATE_ABORT
    }

    public static final class Uuids {
        public static final UUID secureService = UUID.fromString("20173101-b045-4af4-9637-c5650cdfb073");
        public static final UUID secureReadCharacteristic = UUID.fromString("3bdce486-b104-49a5-8ffc-8e32bb60e0e4");
        public static final UUID secureWriteCharacteristic = UUID.fromString("d399a94a-af27-4562-aaf8-89ae2ef83298");
        public static final UUID otaService = UUID.fromString("6e9c10ac-c673-4fe8-b19d-c784bc3ff065");
        public static final UUID otaCommandCharacteristic = UUID.fromString("03e5c9f4-9129-4fd4-91dc-60b03ec8daca");
        public static final UUID otaDataCharacteristic = UUID.fromString("53a92cb3-536a-4228-97f5-46894c7a5bd5");

        private Uuids() {
        }
    }

    /** An AES-128 session key. */
    public static int sizeof_asl_key() {
        return 16;
    }

    public static int sizeof_lock_uuid() {
        return 16;
    }

    public static int sizeof_asl_state_machine() {
        return 64;
    }

    public static int sizeof_asl_crypto_state() {
        return 64;
    }

    public static int sizeof_ak_command_queue() {
        return 512;
    }

    public static int sizeof_ak_ota_state_machine() {
        return 64;
    }

    private KeypadConstants() {
    }
}
