package com.brabefen.luna.repository

import com.brabefen.luna.model.Keypad
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.CreateUnverifiedUsersResponse
import com.brabefen.luna.model.credential.CreateUserSlotResponse
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialInput
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.intermediary.KeypadData
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.GetExternalPinRequestBody
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalAssociatedPinResponse
import com.brabefen.luna.model.settings.accessManagement.pandorafingerprint.PandoraExternalCredentialResponse
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.settings.keypad.model.KeypadResetCode
import com.brabefen.luna.utils.AuResult
import com.brabefen.luna.utils.valueOrNull
import com.google.gson.JsonObject
import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction
import com.raizlabs.android.dbflow.sql.language.SQLite
import javax.inject.Inject

/**
 * The user's keypads: the ones the database keeps from the last sync, their reset codes, firmware
 * version and, for fingerprint keypads, the keypad's own credentials and the lock pins tied to them.
 */
class KeypadRepository @Inject constructor(private val api: BrabeFenAPIClientWrapper) {

    /** A keypad of the user's and the code that resets it out of its pairing. */
    data class KeypadWithResetCode(val serialNumber: String, val resetCode: String)

    suspend fun getResetCode(keypad: Keypad, forceFresh: Boolean): AuResult<KeypadResetCode> =
        api.getKeypadResetCode(keypad.id, forceFresh)

    /** The user's keypads whose reset code the cloud gives; the others are left out. */
    suspend fun getKeypadsWithResetCode(): List<KeypadWithResetCode> = savedKeypads().mapNotNull { keypad ->
        getResetCode(keypad, false).valueOrNull()?.let { KeypadWithResetCode(keypad.serial, it.resetCode) }
    }

    /** The user's keypad with this serial number (any case), or null. */
    fun getUserKeypadBySerialNumber(serialNumber: String): Keypad? =
        savedKeypads().firstOrNull { serialNumber.equals(it.serial, true) }

    /** Keeps [version] as the keypad's installed firmware, in [keypad] and in the current user's copy of it. */
    fun saveFirmwareVersion(keypad: Keypad, version: String?) {
        keypad.currentFirmwareVersion = version
        User.currentUser()?.getKeypad(keypad.id)?.currentFirmwareVersion = version
    }

    suspend fun getExternalAssociatedPins(keypadId: String, userId: String? = null): AuResult<List<PandoraExternalAssociatedPinResponse>> =
        api.getKeypadExternalPins(keypadId, userId)

    suspend fun getPandoraExternalPin(
        keypadId: String, userId: String, body: GetExternalPinRequestBody
    ): AuResult<PandoraExternalCredentialResponse> = api.getKeypadExternalPin(keypadId, userId, body)

    /** Records [intention] of [command] for the user's keypad credential in [xSlot]; answers the credential as it is then. */
    suspend fun updateExternalPin(
        keypadId: String, userId: String, xSlot: Int, command: StateCommand, intention: StateCommandAction
    ): AuResult<PandoraExternalCredentialResponse> = api.updateKeypadExternalPin(keypadId, userId, JsonObject().apply {
        addProperty("xSlot", xSlot)
        addProperty("command", command.value)
        addProperty("intention", intention.value)
    })

    /** A fingerprint-only user (no account) named like [user] on the lock. */
    suspend fun inviteFingerPrintOnlyUserToKeypad(lockId: String, user: User): AuResult<CreateUnverifiedUsersResponse> =
        api.createUnverifiedUsersForCredential(CredentialType.FINGER, user, lockId)

    suspend fun putCredentialForUser(input: CredentialInput): AuResult<Map<EntryCodeState, List<Credential>>> =
        api.putCredentialForUser(input)

    /** A free lock slot for the pin associated with the user's fingerprint. */
    suspend fun getAssociatedSlotForUser(lockId: String, userId: String): AuResult<CreateUserSlotResponse> =
        api.getCredentialSlotForUser(lockId, userId, CredentialType.ASSOCIATED_PIN)

    private fun savedKeypads(): List<Keypad> =
        SQLite.select().from(KeypadData::class.java).queryList().map { data ->
            Keypad(data.keypadID).apply {
                serial = data.serialNumber
                lockID = data.lockID
            }
        }
}
