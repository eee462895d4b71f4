/*
 * Sets up the shared lock-read flow for RFID cards with the card credential type, the lock's card
 * code and the word used in error messages. Every load, delete and bridge step comes from
 * LockReadCredentialCoreExecutor unchanged.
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

/** RFID cards and badges, which the lock reads itself. */
class RfidCoreExecutor @AssistedInject constructor(
    credentialRepository: CredentialRepository,
    apiClient: BrabeFenAPIClientWrapper,
    chooseTransportModeForLockUseCase: ChooseTransportModeForLockUseCase,
    dataStream: RxDataStreamMediator,
    @Assisted executorType: ExecutorType<Credential>
) : LockReadCredentialCoreExecutor(
    credentialRepository, apiClient, chooseTransportModeForLockUseCase, dataStream, executorType,
    CredentialType.RF, BLE_TYPE_RFID, "RFID card"
) {

    /**
     * Through assisted injection, callers give only the job, and Dagger supplies the repository,
     * API client, transport chooser and data stream.
     */
    @AssistedFactory
    interface Factory {
        fun create(executorType: ExecutorType<Credential>): RfidCoreExecutor
    }

    companion object {
        /** The lock's credential-type code for an RFID card (fingerprint 1, palm 6). */
        private const val BLE_TYPE_RFID = 2
    }
}
