package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint

import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalCredentialResponse
import com.brabefen.luna.repository.KeypadRepository
import com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.model.FingerprintErrors
import com.brabefen.luna.utils.AuResult
import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction
import kotlinx.coroutines.rx2.await
import org.slf4j.LoggerFactory

/**
 * Moves a keypad fingerprint through its states, as the lock credentials move: the intent is recorded in the cloud,
 * the keypad does the work over its open Bluetooth link, then the commit is recorded. A keypad that can't be
 * reached fails with [FingerprintErrors.PandoraConnectionError] as the cause; a cloud answer in another state than
 * the command ends in fails with [FingerprintErrors.FingerprintRegistrationErrors.FingerprintStateError].
 */
class PandoraFingerprintManager(
    private val keypadRepository: KeypadRepository,
    private val executeType: PandoraFingerExecuteType,
) {

    /** The fingerprint as the cloud holds it once done (a load gives the key code the keypad sends the lock). */
    suspend fun execute(): AuResult<PandoraExternalCredentialResponse> = when (val type = executeType) {
        is PandoraFingerExecuteType.LoadIntentCommit -> load(type)
        is PandoraFingerExecuteType.DeleteIntentCommit -> delete(type)
    }

    private suspend fun load(type: PandoraFingerExecuteType.LoadIntentCommit): AuResult<PandoraExternalCredentialResponse> {
        val intent = record(StateCommand.LOAD, StateCommandAction.INTENT)
        if (intent !is AuResult.Success) return intent
        val keyCode = intent.value.keyCode
        keypadWork { type.keypad.registerPandoraFingerprint(type.xSlot, keyCode?.toByteArray()).await() }?.let { return it }
        return record(StateCommand.LOAD, StateCommandAction.COMMIT)
    }

    private suspend fun delete(type: PandoraFingerExecuteType.DeleteIntentCommit): AuResult<PandoraExternalCredentialResponse> {
        var result: AuResult<PandoraExternalCredentialResponse>? = null
        if (type.deleteType != DeleteType.ONLY_COMMIT) {
            result = record(StateCommand.DELETE, StateCommandAction.INTENT)
            if (result !is AuResult.Success || type.deleteType == DeleteType.ONLY_INTENT) return result
        }
        keypadWork { type.keypad.unregisterPandoraFingerprint(type.xSlot).await() }?.let { return it }
        return record(StateCommand.DELETE, StateCommandAction.COMMIT)
    }

    /** Null when the keypad did it; otherwise the failure, caused by the keypad connection error. */
    private suspend fun keypadWork(work: suspend () -> Unit): AuResult<PandoraExternalCredentialResponse>? =
        try {
            work()
            null
        } catch (e: Exception) {
            LOG.error("keypad fingerprint command failed for slot ${executeType.xSlot}", e)
            AuResult.Failure(Error("keypad fingerprint command failed", FingerprintErrors.PandoraConnectionError))
        }

    private suspend fun record(command: StateCommand, intention: StateCommandAction): AuResult<PandoraExternalCredentialResponse> {
        val result = keypadRepository.updateExternalPin(
            executeType.keypad.id, executeType.userId, executeType.xSlot, command, intention
        )
        if (result !is AuResult.Success) return result
        val expected = EntryCodeState.fromStateCommand(command, intention)
        return if (expected == null || result.value.state == expected) {
            result
        } else {
            LOG.error("fingerprint in slot ${executeType.xSlot} is ${result.value.state} after ${command.value} ${intention.value}")
            AuResult.Failure(FingerprintErrors.FingerprintRegistrationErrors.FingerprintStateError)
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(PandoraFingerprintManager::class.java.simpleName)
    }
}
