/*
 * Wraps the given Intent in RequestLockAuth and emits it into the view model's authRequests flow
 * when invoked.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import android.content.Intent

class AuthRequestEmitter(
    private val viewModel: CameraLiveStreamViewModel,
    private val intent: Intent,
) {
    suspend operator fun invoke() {
        viewModel.authRequests.emit(
            CameraLiveStreamViewModel.LockAuthState.RequestLockAuth(intent)
        )
    }
}
