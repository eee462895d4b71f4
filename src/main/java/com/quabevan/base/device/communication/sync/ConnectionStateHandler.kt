/*
 * Reacts to each connection state: it records when a disconnect caused by peer-user termination
 * starts, then either cancels sync work under the shared job or launches a delayed sync of the
 * permitted subjects as a child of that job.
 */
package com.quabevan.base.device.communication.sync

import com.quabevan.base.device.communication.model.ConnectionState
import com.quabevan.base.device.communication.model.DisconnectionReason
import com.quabevan.base.device.communication.model.accessLevel
import com.quabevan.base.device.communication.sync.model.SyncState
import com.quabevan.base.device.communication.sync.model.SyncSubject
import com.quabevan.base.device.model.isAtLeast

import java.util.EnumSet

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

internal class ConnectionStateHandler(
    private val daemon: LockSyncDaemon,
    private val job: CompletableJob
) {
    operator fun invoke(state: ConnectionState) {
        if (state is ConnectionState.Disconnecting &&
            state.reason == DisconnectionReason.TERMINATE_PEER_USER
        ) {
            daemon.lastBusyErrorTime = System.currentTimeMillis()
        }

        // Cancel any ongoing sync jobs when no access level is available, else
        // sync every subject (except the one currently running) that the
        // current access level permits.
        val accessLevel = state.accessLevel
        if (accessLevel == null) {
            // Only the children are cancelled, so job itself stays active and later states can
            // still launch syncs under it.
            job.cancelChildren()
        } else {
            // Any sync state other than Running gives null, so no subject is excluded.
            val currentSubject =
                (daemon.syncStateFlow.value as? SyncState.Running)?.subject
            val subjects: EnumSet<SyncSubject> = SyncSubject.ALL.filterTo(EnumSet.noneOf(SyncSubject::class.java)) {
                it != currentSubject && accessLevel.isAtLeast(it.requiredAccessLevel)
            }
            if (subjects.isNotEmpty()) {
                // Passing job as the parent is what lets cancelChildren stop this launch.
                daemon.dispatcherScope.launch(job) { DelayedSyncLauncher(daemon, subjects)() }
            }
        }

    }
}
