/*
 * Both public methods build the same CredentialInput from the lock and credential, and they differ
 * only in the action value, INTENT or COMMIT. Each call fetches the API wrapper through a Hilt
 * entry point and returns whatever result it gives.
 */
package com.brabefen.luna.ui.setup.lock.unity

import com.brabefen.luna.Luna
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialInput
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.capabilities.LockCapabilitiesRepository
import com.brabefen.luna.utils.AuResult
import com.quabevan.model.supporting.credentials.StateCommand
import com.quabevan.model.supporting.credentials.StateCommandAction
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.components.SingletonComponent

/**
 * The cloud side of a Unity module's registration: the master PIN read from the module is already on
 * the lock, so it is recorded as an existing code (LOAD_EXISTING), first as an intent, then as a commit.
 */
class UnityModuleRegistrationRepository(lock: Lock?, lockCapabilitiesRepository: LockCapabilitiesRepository) {

    /**
     * Hilt entry point that supplies the API wrapper from the singleton component, because this
     * class has no injected constructor.
     */
    @EntryPoint
    @InstallIn(SingletonComponent::class)
    interface Dependencies {
        fun brabeFenAPIClientWrapper(): BrabeFenAPIClientWrapper
    }

    /**
     * Records the code as an intent. The result is the wrapper's, with credentials grouped by
     * entry code state.
     */
    suspend fun updateEntryCodeIntent(credential: Credential, lock: Lock): AuResult<Map<EntryCodeState, List<Credential>>> =
        putExistingCode(credential, lock, StateCommandAction.INTENT)

    /**
     * Records the same code as a commit.
     */
    suspend fun updateEntryCodeCommit(credential: Credential, lock: Lock): AuResult<Map<EntryCodeState, List<Credential>>> =
        putExistingCode(credential, lock, StateCommandAction.COMMIT)

    /**
     * The wrapper is looked up on every call, not kept. The lock id comes from the lock argument,
     * and the user, type, slot, PIN and schedule come from the credential.
     */
    private suspend fun putExistingCode(credential: Credential, lock: Lock, action: StateCommandAction) =
        EntryPointAccessors.fromApplication(Luna.getApp(), Dependencies::class.java).brabeFenAPIClientWrapper()
            .putCredentialForUser(
                CredentialInput(
                    lock.id, credential.user.userId, credential.type, credential.slot,
                    action.value, StateCommand.LOAD_EXISTING.value, credential.pin, credential.schedule,
                )
            )
}
