/*
 * Waits LockSyncDaemon.FULL_SYNC_DELAY milliseconds, then asks the daemon to sync the given
 * subjects.
 */
package com.quabevan.base.device.communication.sync

import com.quabevan.base.device.communication.sync.model.SyncSubject
import kotlinx.coroutines.delay

/**
 * Starts an automatic synchronization of [subjects] after [LockSyncDaemon.FULL_SYNC_DELAY]
 * milliseconds.
 */
internal class DelayedSyncLauncher(
    private val daemon: LockSyncDaemon,
    private val subjects: Set<SyncSubject>
) {
    suspend operator fun invoke() {
        // delay is cancellable, so cancelling the caller during the wait means no sync starts.
        delay(LockSyncDaemon.FULL_SYNC_DELAY)
        daemon.syncSubjects(subjects, true)
    }
}
