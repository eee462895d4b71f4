package com.brabefen.luna.model.settings.accessManagement.pandorafingerprint

import com.brabefen.luna.model.entrycode.EntryCodeState

/** A credential held by the keypad itself (a fingerprint): its id, the keypad slot, its user and state. */
data class PandoraExternalCredentialResponse(
    val id: String?,
    val xSlot: Int,
    val userId: String,
    val state: EntryCodeState?
)
