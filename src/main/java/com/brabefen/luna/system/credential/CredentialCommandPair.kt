package com.brabefen.luna.system.credential

import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction

/**
 * One step of a credential change: the command and whether it is announced (INTENT) or
 * confirmed (COMMIT). The lists below are the usual two-step sequences, intent first.
 */
data class CredentialCommandPair(
    val command: StateCommand,
    val intention: StateCommandAction
) {
    companion object {
        private fun intentThenCommit(command: StateCommand): List<CredentialCommandPair> =
            listOf(
                CredentialCommandPair(command, StateCommandAction.INTENT),
                CredentialCommandPair(command, StateCommandAction.COMMIT)
            )

        @JvmField
        val LOAD: List<CredentialCommandPair> = intentThenCommit(StateCommand.LOAD)

        @JvmField
        val UPDATE: List<CredentialCommandPair> = intentThenCommit(StateCommand.UPDATE)

        @JvmField
        val ENABLE: List<CredentialCommandPair> = intentThenCommit(StateCommand.ENABLE)

        @JvmField
        val DISABLE: List<CredentialCommandPair> = intentThenCommit(StateCommand.DISABLE)

        @JvmField
        val DELETE: List<CredentialCommandPair> = intentThenCommit(StateCommand.DELETE)
    }
}
