package com.brabefen.luna.system.credential.entrycode

import biweekly.util.ListMultimap
import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.Credential
import com.brabefen.luna.model.entrycode.EntryCodeState
import com.brabefen.luna.model.entrycode.EntryCodeUser
import com.brabefen.luna.network.dataStream.RxDataStreamMediator
import com.brabefen.luna.network.http.BrabeFenAPIClientWrapper
import com.brabefen.luna.repository.CredentialRepository
import com.brabefen.luna.scheduled.WorkRequestSubmitter
import com.brabefen.luna.system.credential.ChooseTransportModeForLockUseCase
import com.brabefen.luna.system.credential.CredentialCommandPair
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.ui.settings.accessManagement.kibana.CredentialMetrics
import com.brabefen.luna.ui.settings.accessManagement.kibana.CredentialMetricsModel
import com.brabefen.luna.utils.AuResult
import kotlinx.coroutines.rx2.awaitSingleOrNull
import java.util.Deque

/**
 * Runs entry code changes for one lock and one user. Commands come from the given deque, and the
 * user and default transport mode can be replaced.
 */
class EntryCodeSequenceDriverV2(
    private val chooseTransportModeUseCase : ChooseTransportModeForLockUseCase,
    private val credentialRepository: CredentialRepository,
    private val dataStreamMediator: RxDataStreamMediator,
    private val apiClientWrapper: BrabeFenAPIClientWrapper,
    private val lock: Lock,
    private var user: EntryCodeUser,
    private var defaultTransportMode: TransportMode,
    private val lockSyncRequired: Boolean,
    private val commandQueue: Deque<CredentialCommandPair>
) {

    private var currentCredential: Credential? = null
    private var hasPendingCodes = false
    private var credentialsByState: ListMultimap<EntryCodeState, Credential>? = null
    private var usedBleTransportMode = false
    private var transportMode: TransportMode? = null


    class Builder() {
        private var operations: MutableList<EntryCodeOperation> = mutableListOf()


        // Reports the outcome of a credential change as a metrics work request.
        private suspend fun submitTargetMetrics(target: Credential, lock: Lock, user: EntryCodeUser, sequence: EntryCodeSequenceDriverV2, result: AuResult<Unit>) {
            val operation: String = target.type.name
            // Previous state is whatever entry code the lock holds for this user and credential
            // type, or "NONE" when it holds none.
            val previousState: String = lock.getEntryCode(User(user), target.type).awaitSingleOrNull()
                ?.state?.name ?: "NONE"
            val desiredState: String = if (target.state == null) "NONE" else target.state?.name.toString()
            val deviceType: String = lock.deviceType.toString()
            val serial: String = lock.serial
            // Both transport flags stay null until the sequence has a transport mode.
            val isBle: Boolean? = sequence.getTransportMode()?.isBleTransportMode()
            val isConnect: Boolean? = sequence.getTransportMode()?.isConnectTransport()
            val isSuccess: Boolean = result is AuResult.Success
            // Null when the user has no role on this lock.
            val userRole: String? = User(user).userRoleForLock(lock)?.toString()
            // This repeats the stored-code lookup. With no stored code, calling toString on the
            // null schedule yields the text "null", not an empty string.
            val previousSchedule: String = lock.getEntryCode(User(user), target.type).awaitSingleOrNull()?.schedule.toString()
            // The literal "null" matches what toString gives for a missing schedule, so both
            // schedule fields read alike.
            val newSchedule: String? = if (target.schedule == null) "null" else target.schedule.toString()
            val supportsSchedules: Boolean = lock.supportsSchedulePerUser()

            val data: CredentialMetricsModel = CredentialMetricsModel(
                operation,
                previousState,
                desiredState,
                deviceType,
                serial,
                isBle,
                isConnect,
                isSuccess,
                userRole,
                previousSchedule,
                newSchedule,
                supportsSchedules
            )

            WorkRequestSubmitter.submit(CredentialMetrics(data).json())
        }

        // Reports the outcome of an entry code operation; without a user the stored code is not looked up.
        private suspend fun submitOperationMetrics(
            op: EntryCodeOperation,
            sequence: EntryCodeSequenceDriverV2,
            result: AuResult<Unit>
        ) {
            val operation: String = op.target.type.name
            // With no user on the operation, no lookup is made and the previous state is "NONE".
            val previousState: String =
                op.user
                    ?.let {
                        op.lock.getEntryCode(User(it), op.target.type).awaitSingleOrNull()
                            ?.state
                            ?.name
                    } ?: "NONE"
            val desiredState: String =
                if (op.target.state == null) "NONE" else op.target.state.toString()
            val deviceType: String = op.lock.deviceType.toString()
            val serial: String = op.lock.serial
            val isBle: Boolean? = sequence.getTransportMode()?.isBleTransportMode()
            val isConnect: Boolean? = sequence.getTransportMode()?.isConnectTransport()
            val isSuccess: Boolean = result is AuResult.Success
            // "UNKNOWN" covers both a missing user and a user without a role on the lock, unlike
            // the target variant, which reports null.
            val userRole: String? = op.user
                ?.let {
                    User(it)
                        .userRoleForLock(op.lock)
                        ?.name
                }
                ?: "UNKNOWN"
            // Without a user this is an empty string. With a user but no stored code it is the
            // text "null", so the two cases stay distinguishable.
            val previousSchedule: String =
                op.user?.let {
                    op.lock.getEntryCode(User(it), op.target.type).awaitSingleOrNull()?.schedule.toString()
                } ?: ""
            val newSchedule: String =
                if (op.target.schedule == null) "null" else op.target.schedule.toString()
            val supportsSchedules: Boolean = op.lock.supportsSchedulePerUser()

            val data: CredentialMetricsModel =
                CredentialMetricsModel(
                    operation,
                    previousState,
                    desiredState,
                    deviceType,
                    serial,
                    isBle,
                    isConnect,
                    isSuccess,
                    userRole,
                    previousSchedule,
                    newSchedule,
                    supportsSchedules
                )

            WorkRequestSubmitter.submit(CredentialMetrics(data).json())
        }
    }

    companion object

}
