/*
 * Builds the entry code input screen as a Scaffold whose top bar shows the title and a left-arrow
 * icon, and whose body is a CreateEntryCodeInputBody built from the same states and callbacks this
 * class receives. The top bar's action compares the entered code with its confirmation: a match
 * calls onSubmitSuccess and a mismatch sets the error flag. No state is created here, since the
 * caller owns all of it.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.annotation.StringRes
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.inputField.AllowPatternFilter
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.Icons

class CreateEntryCodeInputScreenContent(@StringRes private val titleRes: Int, private val onSubmitSuccess: () -> Unit, private val codeState: MutableState<String>, private val confirmState: MutableState<String>, private val errorState: MutableState<Boolean>, private val viewResultState: State<ViewModelResult<EntryCodeViewModel.ViewState>>, private val navController: NavController, private val codeLength: Int, private val coroutineScope: CoroutineScope, private val hint: String, private val interactionSource: MutableInteractionSource, private val focusManager: FocusManager, private val viewModel: EntryCodeViewModel, private val counterState: MutableIntState, private val isSubmitting: MutableState<Boolean>, private val lengthFilterState: MutableState<MaxLengthFilter>, private val timerState: MutableLongState, private val focusedState: MutableState<Boolean>, private val errorVisibleState: MutableState<Boolean>, @StringRes private val labelRes: Int, private val focusRequester: FocusRequester, private val enteredCount: Int, private val maxCount: Int, private val patternFilter: AllowPatternFilter, private val submitErrorState: MutableState<Boolean>, private val onSubmit: (String) -> Unit) {
    @Composable
    fun content() {
        // Rebuilt on each call of content() and given to Scaffold as the content that receives its
        // inner padding.
        val onBody: @Composable (PaddingValues) -> Unit = CreateEntryCodeInputBody(viewResultState, navController, codeLength, coroutineScope, hint, onSubmitSuccess, interactionSource, focusManager, viewModel, confirmState, codeState, counterState, isSubmitting, lengthFilterState, timerState, focusedState, errorVisibleState, errorState, labelRes, focusRequester, enteredCount, maxCount, patternFilter, submitErrorState, onSubmit)
        Scaffold(
            topBar = {
                PelneTroTopBar(stringResource(titleRes), Icons.ARROW_LEFT.resId) {
                    // Passes the class's own properties, so the comparison reads the same code and
                    // confirmation states that the body works with.
                    onSubmitClick(onSubmitSuccess, codeState, confirmState, errorState)
                }
            },
            content = onBody
        )
    }

    private fun onSubmitClick(onSuccess: () -> Unit, codeState: MutableState<String>, confirmState: MutableState<String>, errorState: MutableState<Boolean>) {
        // Exact string comparison of the two values read from state: "1234" against "1234" calls
        // onSuccess, while "1234" against "1243" only sets the error flag and leaves both codes as
        // they are.
        if (readCode(codeState) == readConfirmCode(confirmState)) {
            onSuccess()
        } else {
            setErrorVisible(errorState, true)
        }
    }
}
