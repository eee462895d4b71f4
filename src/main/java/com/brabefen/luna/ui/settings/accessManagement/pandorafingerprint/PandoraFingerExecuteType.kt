package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint

import com.brabefen.luna.model.Keypad

/** What the fingerprint manager does to a fingerprint in a keypad's [xSlot] for a user. */
sealed class PandoraFingerExecuteType {
    abstract val keypad: Keypad
    abstract val userId: String
    abstract val xSlot: Int

    /** Enrols a finger in the slot: marked loading, taken by the keypad, marked loaded. */
    data class LoadIntentCommit(
        override val keypad: Keypad,
        override val userId: String,
        override val xSlot: Int,
    ) : PandoraFingerExecuteType()

    /** Removes the finger in the slot: marked deleting (the intent), forgotten by the keypad and removed (the commit). */
    data class DeleteIntentCommit(
        override val keypad: Keypad,
        override val userId: String,
        override val xSlot: Int,
        val deleteType: DeleteType,
    ) : PandoraFingerExecuteType()
}
