package com.brabefen.luna.model

/** The kind of identifier a verification is for, as the validation endpoints name it. */
enum class VerificationModel(val value: String) {
    EMAIL("email"),
    PHONE("phone"),
}
