/*
 * Disposal hook that logs a warning and calls reset() on the entry code view model when the input
 * screen leaves composition.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.DisposableEffectResult

import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel

class LeaveCompositionEffect(private val viewModel: EntryCodeViewModel) : DisposableEffectResult {
    override fun dispose() {
        logger.warn("CreateEntryCodeInputScreen leave composition")
        viewModel.reset()
    }
}
