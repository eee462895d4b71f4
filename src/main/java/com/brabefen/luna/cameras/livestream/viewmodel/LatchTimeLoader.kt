/*
 * Loads the doorbell's linked lock from the repository and stores it on the view model, even when
 * the result is null. When a lock exists, it refreshes the screen state, applies the lock, and
 * then fetches its latch time for the latch animation. A null lock skips every step after the
 * assignment.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import androidx.lifecycle.viewModelScope

import com.brabefen.luna.ble2.LockLatchTimeUseCase
import com.brabefen.luna.model.doorbell.Doorbell
import com.brabefen.luna.system.remote.RemoteOperationManager
import com.brabefen.luna.ui.main.house.lock.LatchAnimationTimers

import kotlinx.coroutines.flow.update

class LatchTimeLoader(private val viewModel: CameraLiveStreamViewModel, private val doorbell: Doorbell) {
    suspend operator fun invoke() {
        // If doorbell is paired to a lock use the latch time otherwise leave it blank
        viewModel.lock = viewModel.lockRepository.lockFromDB(doorbell.lockId)
        viewModel.lock?.also { lock ->
            viewModel.pendingLatchTimes.clear()
            // hasConnectedLock is true only when the doorbell has a lock and that lock has remote
            // connect.
            viewModel._screenState.update { currentState ->
                currentState.copy(
                    hasConnectedLock = (doorbell.hasLock() && lock.hasRemoteConnect()),
                    lock = lock,
                    lockStatus = RemoteOperationManager.getCurrentStatus(
                        lock,
                    ),
                )
            }
            viewModel.applyLock(lock)
        }?.also { lock ->
            val latchTimeUseCase = LockLatchTimeUseCase(viewModel.viewModelScope)
            // Fetched only after the screen update and applyLock have run, then stored in
            // LatchAnimationTimers under the lock's id.
            val latchTime = latchTimeUseCase.getLockLatchTime(lock)
            LatchAnimationTimers.setLatchTime(lock.id, latchTime)
        }
    }
}
