/*
 * Records the current wall-clock time in milliseconds as the log time for the given lock's id.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import com.brabefen.luna.model.Lock

class LockLogTimeSetter(
    private val viewModel: CameraLiveStreamViewModel,
    private val lock: Lock,
) {
    suspend operator fun invoke() {
        viewModel.logTimeManager.setLogTime(lock.id, System.currentTimeMillis())
    }
}
