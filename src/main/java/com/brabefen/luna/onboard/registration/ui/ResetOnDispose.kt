/*
 * Used as a DisposableEffect result: when the effect is disposed, the create-account view model's
 * reset is called.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.runtime.DisposableEffectResult

import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewModel

class ResetOnDispose(private val viewModel: SetupCreateAccountViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.reset()
    }
}
