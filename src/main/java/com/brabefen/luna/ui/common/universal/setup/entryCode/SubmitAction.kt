/*
 * Runs a submit click in a fixed order: it marks the submit flag and click time, calls the
 * caller's callback with the code, and then submits the code to the view model.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel

class SubmitAction(
    private val onSubmitPressed: (String) -> Unit,
    private val isSubmitted: MutableState<Boolean>,
    private val submitClickTime: MutableLongState,
    private val codeState: MutableState<String>,
    private val viewModel: EntryCodeViewModel
) : () -> Unit {
    override fun invoke() {
        markSubmitted(isSubmitted, submitClickTime)
        // The code is read from codeState separately for each call, so a change that
        // onSubmitPressed makes to it reaches submitEntryCode.
        onSubmitPressed(codeState.value)
        submitEntryCode(viewModel, codeState.value)
    }
}
