/*
 * Maps the access-type strings of credentials to enum values, and translate turns an incoming
 * string back into one. Each value keeps its string in accessTypeStr, and the string constants are
 * shared by the enum entries and the matching.
 */
package com.quabevan.model.supporting.credentials.schedule

const val FINGERPRINT_ACCESS_STR = "fingerprintAccess"
const val CONTACTLESS_KEY_STR = "contactlessKey"
const val ENTRY_CODE_STR = "entryCode"
const val FACE_STR = "face"
const val PALM_STR = "palm"
const val NONE_STR = "none"
const val INSIDE_DOOR_PIN_STR = "inside_door_pin"

enum class CredentialAccessType(val accessTypeStr: String) {
    FINGERPRINT_ACCESS(FINGERPRINT_ACCESS_STR),
    CONTACTLESS_KEY(CONTACTLESS_KEY_STR),
    ENTRY_CODE(ENTRY_CODE_STR),
    FACE(
        FACE_STR
    ),
    PALM(
        PALM_STR
    ),
    NONE(
        NONE_STR
    ),
    /**
     * UNKNOWN carries a literal rather than a shared constant, and translate has no case for it.
     */
    UNKNOWN("unknown"), INSIDE_DOOR_PIN(
        INSIDE_DOOR_PIN_STR
    );

    companion object {
        /**
         * Matching is exact and case-sensitive. Null or blank gives NONE, as does "none". Any
         * other unmatched text, including "unknown" or "Face", falls through to UNKNOWN.
         */
        internal fun translate(accessType: String?): CredentialAccessType {
            if (accessType == null || accessType.isBlank()) {
                return NONE
            }

            when (accessType) {
                FINGERPRINT_ACCESS_STR -> {
                    return FINGERPRINT_ACCESS
                }

                CONTACTLESS_KEY_STR -> {
                    return CONTACTLESS_KEY
                }

                ENTRY_CODE_STR -> {
                    return ENTRY_CODE
                }

                PALM_STR -> {
                    return PALM
                }

                FACE_STR -> {
                    return FACE
                }

                NONE_STR -> {
                    return NONE
                }

                INSIDE_DOOR_PIN_STR -> {
                    return INSIDE_DOOR_PIN
                }
            }
            return UNKNOWN
        }
    }
}
