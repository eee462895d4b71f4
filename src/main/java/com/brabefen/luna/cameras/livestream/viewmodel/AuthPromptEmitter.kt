/*
 * Emits an AuthRequiredPrompt carrying the given authentication operation into the view model's
 * authRequests flow, suspending until the emit returns.
 */
package com.brabefen.luna.cameras.livestream.viewmodel

import com.brabefen.luna.system.authentication.AuthenticationOperation

class AuthPromptEmitter(
    private val viewModel: CameraLiveStreamViewModel,
    private val operation: AuthenticationOperation,
) {
    suspend operator fun invoke() {
        viewModel.authRequests.emit(
            CameraLiveStreamViewModel.LockAuthState.AuthRequiredPrompt(operation)
        )
    }
}
