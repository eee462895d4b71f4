/*
 * Sends the entry-code view model's current result to the matching handler. A success goes to
 * handleSuccess together with the code and confirmation fields, the wrong-attempt counter, the
 * reading flag, the input length filter and the success payload. A failure goes to handleFailure
 * together with the processing-view flag and the failure. Both handlers also receive the
 * navigation controller, the coroutine scope, the delay value and the snackbar flag.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController

import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.inputField.MaxLengthFilter

import kotlinx.coroutines.CoroutineScope

fun ViewStateEffect(
    viewState: State<ViewModelResult<EntryCodeViewModel.ViewState>?>,
    navController: NavController,
    destinationId: Int,
    code: MutableState<String>,
    codeConfirmation: MutableState<String>,
    wrongAttempts: MutableIntState,
    isReading: MutableState<Boolean>,
    maxLengthInputFilter: MutableState<MaxLengthFilter?>,
    setupClearErrorListener: CoroutineScope,
    delayJob: MutableLongState,
    showErrorSnackbar: MutableState<Boolean>,
    contentProcessingViewShown: MutableState<Boolean>,
) {
    // Each branch reads viewState.value again and casts it explicitly, because Kotlin cannot
    // smart-cast a value that is read through the State interface's property.
    when (viewState.value) {
        is ViewModelResult.Processing -> {
            // This branch changes no state and only writes a debug log line.
            logger.debug("Content Processing view state: handled by parent composable")
        }
        is ViewModelResult.Success -> {
            handleSuccess(
                navController,
                destinationId,
                code,
                codeConfirmation,
                wrongAttempts,
                isReading,
                maxLengthInputFilter,
                setupClearErrorListener,
                delayJob,
                showErrorSnackbar,
                viewState.value as ViewModelResult.Success<EntryCodeViewModel.ViewState>
            )
        }
        is ViewModelResult.Failure -> {
            handleFailure(
                navController,
                contentProcessingViewShown,
                setupClearErrorListener,
                delayJob,
                showErrorSnackbar,
                viewState.value as ViewModelResult.Failure
            )
        }
        // A null result leaves every state unchanged.
        null -> {}
    }
}
