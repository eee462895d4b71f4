package com.brabefen.luna.model.credential

import androidx.annotation.StringRes
import com.brabefen.luna.R

/** Kinds of credential a user can have on a lock besides the app. */
enum class CredentialType {
    NONE,
    PIN,
    INSIDE_DOOR_PIN,
    ASSOCIATED_PIN,
    FINGER,
    PALM,
    FACE,
    RF;

    /** The name of the credential kind, as screens show it. */
    @StringRes
    fun credentialNameResource(): Int = when (this) {
        FINGER -> R.string.label_enroll_fingerprint
        PALM -> R.string.label_enroll_palm
        FACE -> R.string.label_enroll_face
        RF -> R.string.rfid_or_badge
        NONE, PIN, INSIDE_DOOR_PIN, ASSOCIATED_PIN -> R.string.lunabar_pin_code_no_locks
    }
}
