/*
 * Starts one background observer per lock that the view model accepts as observable, and feeds
 * each lock's live status into the shared lockStates map. Each observer runs in the view model's
 * scope on its dispatcher, converts the remote lock-state stream to a flow and logs when that
 * stream ends. invoke returns once every observer is launched, without waiting for updates.
 */
package com.brabefen.luna.ui.common.dashboard

import androidx.lifecycle.viewModelScope

import com.brabefen.luna.model.Lock
import com.brabefen.luna.system.remote.RemoteOperationManager

import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow

class ObserveLocksLauncher(private val locks: List<Lock>, private val model: StatusDashboardViewModel) {
    suspend operator fun invoke() = locks.forEach { lock ->
        if (model.isObservable(lock)) {
            model.viewModelScope.launch(model.dispatcher) {
                StatusDashboardViewModel.logger.info("[Dashboard Lock States] observer lock state for ${lock.name}")
                RemoteOperationManager.observeRemoteLockState(lock)
                    .asFlow().onCompletion { StatusDashboardViewModel.logger.info("[Dashboard Lock States] remote lock observer completed for ${lock.name}") }
                    .collect { newStatus ->
                        StatusDashboardViewModel.logger.info("[Dashboard Lock States] lock status update ${newStatus.lockState}|${newStatus.doorState} for ${lock.name}")
                        // The map is copied and replaced rather than mutated, so the newest status
                        // for one lock ID overwrites only that entry and keeps every other lock's
                        // entry.
                        model.lockStates.update { snapshot ->
                            snapshot.toMutableMap().also { it[lock.ID] = newStatus }
                        }
                    }
            }
        }
    }
}
