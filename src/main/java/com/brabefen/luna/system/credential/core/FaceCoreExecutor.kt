/*
 * Sets up the shared lock-read flow for faces by passing the face credential type, the lock's face
 * code and the word used in error messages. It overrides nothing, so each step of a face job runs
 * in LockReadCredentialCoreExecutor.
 */
package com.brabefen.luna.system.credential.core

import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.credential.CredentialType
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

/** Faces, which the lock scans itself. */
class FaceCoreExecutor @AssistedInject constructor(
    credentialRepository: CredentialRepository,
    apiClient: BrabeFenAPIClientWrapper,
    chooseTransportModeForLockUseCase: ChooseTransportModeForLockUseCase,
    dataStream: RxDataStreamMediator,
    @Assisted executorType: ExecutorType<Credential>
) : LockReadCredentialCoreExecutor(
    credentialRepository, apiClient, chooseTransportModeForLockUseCase, dataStream, executorType,
    CredentialType.FACE, BLE_TYPE_FACE, "face"
) {

    /**
     * Dagger's assisted injection builds each executor from this factory. The caller gives only
     * the job; the repository, API client, transport chooser and data stream come from the
     * dependency graph.
     */
    @AssistedFactory
    interface Factory {
        fun create(executorType: ExecutorType<Credential>): FaceCoreExecutor
    }

    companion object {
        /** The lock's credential-type code for a face (fingerprint 1, RFID card 2, palm 6). */
        private const val BLE_TYPE_FACE = 5
    }
}
