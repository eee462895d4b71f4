/*
 * Lets a disposable effect log a warning through logger and then reset the credential list view
 * model.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.DisposableEffectResult
import com.brabefen.luna.ui.settings.accessManagement.multicredential.viewmodel.CredentialListViewModel

/**
 * Disposable effect result that resets the ViewModel when leaving composition.
 */
internal class CredentialListDisposable(
    private val viewModel: CredentialListViewModel
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts on a key change.
     */
    override fun dispose() {
        logger.warn("AccessCredentialListScreen leave composition")
        viewModel.reset()
    }
}
