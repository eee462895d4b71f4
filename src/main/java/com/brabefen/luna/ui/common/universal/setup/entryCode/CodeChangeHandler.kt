/*
 * Turns the shared onValueChange function into a (String) -> Unit callback, passing each typed
 * value along with the view model and code state.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableState

import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel

class CodeChangeHandler(
    private val viewModel: EntryCodeViewModel,
    private val codeState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(userValue: String) {
        onValueChange(viewModel, codeState, userValue)
    }
}
