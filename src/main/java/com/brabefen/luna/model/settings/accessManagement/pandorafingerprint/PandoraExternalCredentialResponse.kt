package com.brabefen.luna.model.settings.accessManagement.pandorafingerprint

import com.brabefen.luna.model.entrycode.EntryCodeState

/**
 * A credential held by the keypad itself (a fingerprint): its id, the keypad slot, its user and state, and the key
 * code the keypad sends the lock for it (the lock's associated pin).
 */
data class PandoraExternalCredentialResponse(
    val id: String?,
    val xSlot: Int,
    val userId: String,
    val state: EntryCodeState?,
    val keyCode: String? = null,
)
