package com.brabefen.luna.onboard.dto

/** Kind of identifier an onboarding request carries; type is the value sent to the server. */
enum class IdentifierType(val type: String) {
    PHONE("phone"),
    SOCIAL("social")
}
