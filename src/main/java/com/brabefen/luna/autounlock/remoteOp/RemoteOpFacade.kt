/*
 * Sends a remote unlock command for a lock and reports the outcome through RemoteOpInterface.
 * sendRemoteUnlockOp returns at once, because the work runs in an IO coroutine.
 */
package com.brabefen.luna.autounlock.remoteOp

import com.brabefen.luna.model.Bridge
import com.brabefen.luna.model.Lock
import com.brabefen.luna.system.remote.RemoteOperationManager

import io.reactivex.functions.Predicate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class RemoteOpFacade(private val remoteOpInterface: RemoteOpInterface) {

    companion object {
        private val logger = LoggerFactory.getLogger(RemoteOpFacade::class.java)

        val LOG: Logger get() = logger
    }

    fun sendRemoteUnlockOp(lock: Lock) {
        CoroutineScope(Dispatchers.IO).launch {
            val remoteUnlockStatusFlowable = RemoteOperationManager.sendRemoteCommand(lock, Bridge.BridgeOperation.UNLOCK)
            // takeUntil passes statuses through up to and including the first complete or errored
            // one, and lastElement keeps only that final status. Success needs both completion and
            // a known state, so a complete status with an unknown state still counts as failure.
            // If the stream ends without emitting any status, neither callback runs.
            remoteUnlockStatusFlowable
                .takeUntil(Predicate { it.isComplete || it.error != null })
                .lastElement()
                .subscribe(
                    { status ->
                        if (status.isComplete && status.hasKnownState()) {
                            remoteOpInterface.onOpSuccess()
                        } else {
                            remoteOpInterface.onOpFailure()
                        }
                    },
                    {
                        LOG.debug("Caught an exception for Remote Auto Unlock:-  $it")
                        remoteOpInterface.onOpFailure()
                    })
        }
    }
}
