/*
 * Turns access-level strings into a fixed enum, folding synonyms onto one value and sending
 * unknown text to UNKNOWN; the string constants below are what translate compares against.
 */
package com.quabevan.model.manageduser

enum class AccessLevel {
    OWNER,
    MANAGER,
    GUEST,
    NONE,
    KEYPAD_ONLY,
    RFID_ONLY,
    FINGERPRINT_ONLY,
    ALARM_CODE,
    UNKNOWN,
    INSIDE_DOOR_PIN_ONLY,
    FACE_ONLY,
    PALM_ONLY;

    companion object {
        /**
         * Matching is exact and case-sensitive. Several inputs share a result: "superuser" and
         * "owner" give OWNER, "user" and "guest" give GUEST, "fingerprintOnly" and
         * "associatedPinToFingerOnly" give FINGERPRINT_ONLY, and "pin_only" gives ALARM_CODE.
         * Anything else, such as "Owner", falls to UNKNOWN.
         */
        internal fun translate(value: String): AccessLevel = when(value) {
            KEYPAD_ONLY_STR -> KEYPAD_ONLY
            RFID_ONLY_STR -> RFID_ONLY
            ALARM_CODE_STR -> ALARM_CODE
            SUPER_USER_STR -> OWNER
            NONE_STR -> NONE
            USER_STR -> GUEST
            GUEST_STR -> GUEST
            OWNER_STR -> OWNER
            FACE_ONLY_STR -> FACE_ONLY
            FINGERPRINT_ONLY_STR -> FINGERPRINT_ONLY
            MANAGER_STR -> MANAGER
            PALM_ONLY_STR -> PALM_ONLY
            ASSOCIATED_PIN_ONLY_FINGERPRINT_STR -> FINGERPRINT_ONLY
            INSIDE_DOOR_PIN_STR -> INSIDE_DOOR_PIN_ONLY
            else -> UNKNOWN
        }

        private const val KEYPAD_ONLY_STR = "keypadOnly"
        private const val RFID_ONLY_STR = "contactlessKeyOnly"
        private const val ALARM_CODE_STR = "pin_only"
        private const val GUEST_STR = "guest"
        private const val OWNER_STR = "owner"
        private const val FACE_ONLY_STR = "faceOnly"
        /**
         * Unlike its neighbours this constant is public, so it is readable outside the companion.
         */
        const val NONE_STR = "none"
        private const val MANAGER_STR = "manager"
        private const val FINGERPRINT_ONLY_STR = "fingerprintOnly"
        private const val PALM_ONLY_STR = "palmOnly"
        private const val ASSOCIATED_PIN_ONLY_FINGERPRINT_STR = "associatedPinToFingerOnly"
        private const val SUPER_USER_STR = "superuser"
        private const val USER_STR = "user"
        private const val INSIDE_DOOR_PIN_STR = "insideDoorPinOnly"
    }
}
