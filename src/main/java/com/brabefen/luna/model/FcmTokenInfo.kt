package com.brabefen.luna.model

/**
 * What a push-token registration is asked to send: the token, or null to fetch the current one,
 * and a note on what started the registration, kept for debugging.
 */
data class FcmTokenInfo(
    val token: String?,
    val debug: String?,
)
