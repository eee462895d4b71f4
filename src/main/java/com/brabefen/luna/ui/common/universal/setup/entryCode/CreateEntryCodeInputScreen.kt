/*
 * Runs a two-pass code entry against EntryCodeViewModel. The page keeps the typed code, the first
 * accepted entry, a submitted flag and an error text in remembered state, and it reacts to each
 * value of the view model's LiveData. While a submit is pending (markSubmitted sets it),
 * PinCodeAccepted does one of three things: it stores the first entry, hands a matching second
 * entry to onSubmit, or starts over on a mismatch. PinCodeInvalid starts over with a reason. A
 * Failure from saving starts over only for the causes refusalRes maps, and a Processing state
 * covers the page with a spinner.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import com.brabefen.luna.R
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeException
import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.AllowPatternFilter
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * It is internal at the top level, so other files of this module can log under the same name.
 */
internal val logger: Logger = LoggerFactory.getLogger("CreateEntryCodeInputScreen")

/**
 * The entry-code input page of the keypad setup. The code is taken twice: first under titleRes,
 * then again under confirmTitleRes. Each entry is checked by the view model (digits and length the
 * lock takes); when the second matches the first, onSubmit gets the code. A mismatch shows
 * mismatchErrorRes, a code the view model refuses its reason, and both start over. While the view
 * model works a spinner shows.
 */
@Composable
fun CreateEntryCodeInputScreen(
    viewModel: EntryCodeViewModel,
    @StringRes titleRes: Int,
    @StringRes confirmTitleRes: Int,
    @StringRes mismatchErrorRes: Int,
    codeLength: Int,
    onSubmit: (String) -> Unit,
    onBack: () -> Unit = {}
) {
    // This is null until the LiveData has a value. Each new value recomposes the page and restarts
    // both effects keyed on it.
    val viewState = viewModel.viewState.observeAsState()
    val codeState = remember { mutableStateOf("") }
    // The first entry, kept while the code is entered again.
    val firstEntry = remember { mutableStateOf<String?>(null) }
    // Set when a check is requested and cleared as soon as an answer is handled, so an accepted or
    // invalid state left over from earlier is not taken as a new answer.
    val isSubmitted = remember { mutableStateOf(false) }
    val submitClickTime = remember { mutableLongStateOf(0L) }
    val focusedState = remember { mutableStateOf(false) }
    // Zero means no error. Any other value is a string resource shown in the error colour above
    // the field.
    val errorRes = remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }

    // Only the view model's answer to this page's own check counts.
    LaunchedEffect(viewState.value) {
        val state = viewState.value
        // With no submit pending, a state change such as Processing or Failure leaves both entries
        // untouched here.
        if (!isSubmitted.value) return@LaunchedEffect
        when {
            state is ViewModelResult.Success && state.value is EntryCodeViewModel.ViewState.PinCodeAccepted -> {
                isSubmitted.value = false
                val code = codeState.value
                val first = firstEntry.value
                // Worked case: typing 1234 and submitting stores 1234 and empties the field for
                // the second pass. Submitting 1234 again calls onSubmit("1234"), while 1243 clears
                // both entries and shows mismatchErrorRes.
                when {
                    first == null -> {
                        firstEntry.value = code
                        codeState.value = ""
                    }
                    first == code -> onSubmit(code)
                    else -> startOver(codeState, firstEntry, errorRes, mismatchErrorRes)
                }
            }
            // A refused code restarts both passes, even during the confirming entry. The view
            // model's own message is used when it gives one, and entry_code_invalid otherwise.
            state is ViewModelResult.Success && state.value is EntryCodeViewModel.ViewState.PinCodeInvalid -> {
                isSubmitted.value = false
                val message = state.value.errorMessage
                startOver(codeState, firstEntry, errorRes, message ?: R.string.entry_code_invalid)
            }
        }
    }
    // A code the lock or the cloud refused while saving: its reason shows and the code is taken
    // again from the start.
    LaunchedEffect(viewState.value) {
        val state = viewState.value
        if (state is ViewModelResult.Failure) {
            refusalRes(state.cause)?.let { startOver(codeState, firstEntry, errorRes, it) }
        }
    }
    // The effect restarts when a different view model is passed and is disposed when the page
    // leaves the composition.
    DisposableEffect(viewModel) { LeaveCompositionEffect(viewModel) }

    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = stringResource(if (firstEntry.value == null) titleRes else confirmTitleRes),
                navIcon = Icons.ARROW_LEFT.resId,
                onNavClick = onBack
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            Column {
                // The error stays until the onSubmitPressed callback below resets errorRes to zero
                // or startOver sets another one.
                if (errorRes.intValue != 0) {
                    PelneTroParagraphMediumText(
                        text = stringResource(errorRes.intValue),
                        color = MainTheme.colors.error,
                        modifier = Modifier.padding(MainTheme.dimens.spacing16)
                    )
                }
                // The filters cap the input at codeLength and admit only digits. The hint counts
                // them: 4 typed of 6 gives the counter the arguments 4 and 6.
                PelneTroNameInputWithHint(
                    modifier = Modifier
                        .focusRequester(focusRequester)
                        .onFocusChanged(FocusChangeHandler(focusedState)),
                    value = codeState.value,
                    onValueChange = CodeChangeHandler(viewModel, codeState),
                    cursorSelection = CursorSelection.END,
                    keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number),
                    filters = mutableListOf<InputFieldFilter>(MaxLengthFilter(codeLength), AllowPatternFilter(Regex("[0-9]"))),
                    outerModifier = Modifier.padding(MainTheme.dimens.spacing16),
                    hint = stringResource(R.string.entry_code_digits_counter, codeState.value.length, codeLength),
                    onClick = ClearOrFocusAction(focusRequester, focusedState, viewModel, codeState)
                )
            }
            PelneTroButtonDock(modifier = Modifier.align(Alignment.BottomCenter)) {
                SubmitButtonComposable(
                    onSubmitPressed = { errorRes.intValue = 0 },
                    viewModel = viewModel,
                    buttonEnabled = remember(codeState.value.length == codeLength) {
                        // Remembered per result of the length check, so a fresh state is made only
                        // when the code reaches or leaves codeLength. Going from 5 to 6 of 6
                        // digits gives a new state holding true.
                        mutableStateOf(codeState.value.length == codeLength)
                    },
                    isSubmitted = isSubmitted,
                    submitClickTime = submitClickTime,
                    codeState = codeState
                ).SubmitButtonContent()
            }
        }
    }

    // Any Processing state shows the spinner, whether it came from this page's check or from
    // another call on the same view model.
    if (viewState.value is ViewModelResult.Processing) {
        PelneTroProgressSpinnerModal(stringResource(R.string.wait))
    }
}

/**
 * The mismatch, invalid and refusal paths all use this. Clearing the first entry makes the next
 * entry a first one again, and it sends the title back to titleRes.
 */
private fun startOver(
    codeState: MutableState<String>,
    firstEntry: MutableState<String?>,
    errorRes: MutableIntState,
    @StringRes error: Int
) {
    codeState.value = ""
    firstEntry.value = null
    errorRes.intValue = error
}

/** The text for a code the view model refused while saving; null for the other failures. */
@StringRes
private fun refusalRes(cause: Throwable?): Int? = when (cause) {
    // The first two causes are matched as single objects and the length causes by type. Any other
    // cause, including null, gives null and leaves the page as it is.
    EntryCodeException.CodeEnteredAlreadyExists -> R.string.entry_code_already_in_use
    EntryCodeException.EntryCodeIsSameAsKeypadResetCode -> R.string.entry_code_same_as_reset_code
    is EntryCodeException.EntryCodeLengthException, is EntryCodeException.EntryCodeScopeLengthException ->
        R.string.entry_code_invalid
    else -> null
}

fun onValueChange(viewModel: EntryCodeViewModel, codeState: MutableState<String>, value: String) {
    codeState.value = value
}

/**
 * Both writes go together. The flag lets the next accepted or invalid state be handled, and the
 * time records when submit was pressed.
 */
fun markSubmitted(isSubmitted: MutableState<Boolean>, submitClickTime: MutableLongState) {
    isSubmitted.value = true
    submitClickTime.longValue = System.currentTimeMillis()
}

/** Asks the view model whether the lock takes this code; its answer comes as a view state. */
fun submitEntryCode(viewModel: EntryCodeViewModel, code: String) {
    viewModel.validatePinCode(code)
}
