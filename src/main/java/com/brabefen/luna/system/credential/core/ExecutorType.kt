package com.brabefen.luna.system.credential.core

import com.brabefen.luna.model.Lock
import com.brabefen.luna.model.User
import com.brabefen.luna.model.credential.schedule.ScheduleCredential
import com.brabefen.luna.model.schedule.EntryCodeSchedule
import com.brabefen.luna.system.credential.transportMode.TransportMode
import com.brabefen.luna.model.credential.Credential as CredentialModel

/**
 * What a [CoreExecutor] is asked to do. ClearCredential and LoadIntentCommit/LoadOnly start a job;
 * the executor turns them into the steps below (intent on the server, command to the lock, commit
 * on the server), each carrying the credential record the server answered with.
 */
sealed class ExecutorType<T> {

    /** Removes [credential] from [lock]: delete intent, then the lock (Bluetooth or bridge), then commit. */
    class ClearCredential @JvmOverloads constructor(
        val credential: CredentialModel,
        val lock: Lock,
        val transportMode: TransportMode,
        val hideActivityLog: Boolean = false
    ) : ExecutorType<CredentialModel>()

    /** Adds a credential: a slot from the server, load intent, the lock, then commit. */
    sealed class LoadIntentCommit(val lock: Lock, val transportMode: TransportMode) : ExecutorType<CredentialModel>() {

        /** A credential for [user]; with [isInvite] the server makes a credential-only user for it. */
        class Credential @JvmOverloads constructor(
            lock: Lock,
            val user: User,
            transportMode: TransportMode,
            val isInvite: Boolean = false,
            val cachedUnverifiedUserId: String? = null
        ) : LoadIntentCommit(lock, transportMode)

        /** Puts [entryCodeSchedule] on the user's credential at [credentialSlot]. */
        class Schedule(
            val scheduleCredential: ScheduleCredential,
            lock: Lock,
            transportMode: TransportMode,
            val associatedPinUserId: String?,
            val credentialSlot: Int,
            val entryCodeSchedule: EntryCodeSchedule?
        ) : LoadIntentCommit(lock, transportMode)
    }

    /** The lock and commit steps of a load, for the credential the intent step created. */
    sealed class LoadCommit(val innerCredential: CredentialModel) : ExecutorType<CredentialModel>() {
        class Credential(innerCredential: CredentialModel, val lock: Lock) : LoadCommit(innerCredential)
    }

    /** Loads an existing credential onto the lock only, with no server intent or commit. */
    sealed class LoadOnly(val innerCredential: CredentialModel) : ExecutorType<CredentialModel>() {
        class Credential(
            innerCredential: CredentialModel,
            val lock: Lock,
            val transportMode: TransportMode
        ) : LoadOnly(innerCredential)
    }

    /** The delete intent step on the server. */
    class DeleteIntentCommit(
        val innerCredential: CredentialModel,
        val hideActivityLog: Boolean = false
    ) : ExecutorType<CredentialModel>()

    /** The lock and commit steps of a delete. */
    class DeleteCommit(
        val innerCredential: CredentialModel,
        val lock: Lock,
        val hideActivityLog: Boolean = false
    ) : ExecutorType<CredentialModel>()
}
