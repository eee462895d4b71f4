package com.brabefen.luna.model.settings.accessManagement.pandorafingerprint

import com.brabefen.luna.model.credential.Credential

/** A keypad credential and the lock pin associated with it; either may be absent. */
data class PandoraExternalAssociatedPinResponse(
    val pandoraExternalCredentialResponse: PandoraExternalCredentialResponse?,
    val pandoraFPLockPinStateResponse: Credential?
)
