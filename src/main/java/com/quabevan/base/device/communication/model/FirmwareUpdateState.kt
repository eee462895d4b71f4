/*
 * Models the stages and outcomes of a firmware update as a sealed hierarchy, where each state
 * carries a Log priority: WARN for a failure or an update already in progress, INFO for every
 * other state.
 */
package com.quabevan.base.device.communication.model

import android.util.Log
import com.quabevan.base.util.Stringable

sealed class FirmwareUpdateState(internal val logLevel: Int = Log.INFO) : Stringable {
    /**
     * These marker interfaces let callers group states as still running or finished without naming
     * each one.
     */
    interface UpdateInProgress
    interface UpdateResult

    data object Connecting : FirmwareUpdateState(Log.INFO), UpdateInProgress
    data object Starting : FirmwareUpdateState(Log.INFO), UpdateInProgress
    data class Transferring(val progress: Int, val firmwareSize: Int) :
        FirmwareUpdateState(Log.INFO), UpdateInProgress

    data object Finalizing : FirmwareUpdateState(Log.INFO), UpdateInProgress
    data object Installing : FirmwareUpdateState(Log.INFO), UpdateInProgress
    data object UpdateSuccess : FirmwareUpdateState(Log.INFO), UpdateResult
    data class UpdateFailed(val error: Exception) : FirmwareUpdateState(Log.WARN), UpdateResult
    data object AlreadyInProgress : FirmwareUpdateState(Log.WARN)
}
