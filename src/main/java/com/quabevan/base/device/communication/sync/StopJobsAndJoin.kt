package com.quabevan.base.device.communication.sync

import android.util.Log

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

/**
 * Stop any running jobs related to syncing. Note that if there are no jobs, this method
 * returns without suspending.
 * @param jobs list of jobs to stop
 */
internal class StopJobsAndJoin(
    private val jobs: List<Job>,
    private val daemon: LockSyncDaemon
) {

    suspend operator fun invoke() {
        val logger = LockSyncDaemon.verboseLogger
        if (logger.isLoggable(Log.VERBOSE)) {
            logger.v("Stopping lock sync daemon @ ${daemon.deviceId}...")
        }

        val exception = CancellationException("Sync daemon stopped")
        // All jobs are cancelled before any join, so they wind down together rather than in
        // sequence.
        jobs.forEach { it.cancel(exception) }
        jobs.forEach { it.join() }

        // Timestamps are cleared only once every job has finished.
        daemon.clearSyncTimestamps()
    }
}
