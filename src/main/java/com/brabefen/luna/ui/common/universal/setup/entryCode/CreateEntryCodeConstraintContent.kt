/*
 * Draws one entry code step inside a ConstraintLayoutScope owned by the caller: a label pinned to
 * the top, a numeric code field below it and a button dock pinned to the bottom. Every value it
 * shows or changes comes from states passed in, and it hands several of them to small handler
 * objects for focus, text change, clear-or-focus and submit. Each call rebuilds the constraints
 * from scratch. If the scope's helper hash has changed afterwards, it reports the change to the
 * caller once composition has been applied.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.AllowPatternFilter
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme

/**
 * Holds no state of its own, and enteredCount and maxCount stay fixed for the lifetime of one
 * instance.
 */
class CreateEntryCodeConstraintContent(private val layoutTick: MutableState<Unit>, private val scope: ConstraintLayoutScope, private val onLayoutChanged: () -> Unit, @StringRes private val labelRes: Int, private val focusRequester: FocusRequester, private val enteredCount: Int, private val maxCount: Int, private val patternFilter: AllowPatternFilter, private val viewModel: EntryCodeViewModel, private val codeState: MutableState<String>, private val focusedState: MutableState<Boolean>, private val errorVisibleState: MutableState<Boolean>, private val counterState: MutableIntState, private val lengthFilterState: MutableState<MaxLengthFilter>, private val onSubmit: (String) -> Unit, private val submitErrorState: MutableState<Boolean>, private val timerState: MutableLongState) {
    @Composable
    operator fun invoke() {
        // Marks the content as recomposed so the layout is measured again
        layoutTick.value = Unit
        // Snapshot of the scope's helper hash, taken before the refs and constraints below are
        // rebuilt and compared at the end.
        val layoutChange = scope.helpersHashCode
        with (scope) {
            // Clears the refs and constraints from the previous pass so that createRefs starts
            // fresh on every recomposition.
            reset()
            val (labelRef, inputRef, buttonRef) = createRefs()

            PelneTroParagraphMediumText(
                text = stringResource(labelRes),
                modifier = Modifier
                    .padding(MainTheme.dimens.spacing16)
                    .constrainAs(labelRef) {
                        top.linkTo(parent.top)
                    }
            )

            val codeValue = readConfirmCode(codeState)
            val keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number)
            val cursorRule = CursorSelection.END
            val inputModifier = Modifier
                .focusRequester(focusRequester)
                .padding(top = MainTheme.dimens.spacing24)
                .onFocusChanged(FocusChangeHandler(focusedState)::onFocusChanged)
            // The field stays disabled for as long as the error flag is set.
            val isEnabled = !isErrorVisible(errorVisibleState)
            val counterText = when {
                // The hint is empty only when the field is unfocused and an error is showing, so
                // focusing the field brings the counter back even while the error is still set.
                !isFocused(focusedState) && isErrorVisible(errorVisibleState) -> ""
                // At the limit the format gets one argument, so 6 of 6 passes only 6. Otherwise it
                // gets both, so 4 of 6 passes 4 and 6.
                enteredCount == maxCount -> {
                    stringResource(counterTextRes(counterState), enteredCount)
                }
                else -> {
                    stringResource(counterTextRes(counterState), enteredCount, maxCount)
                }
            }
            val inputConstraints = Modifier
                .padding(start = MainTheme.dimens.spacing16, end = MainTheme.dimens.spacing16, bottom = MainTheme.dimens.spacing16)
                .constrainAs(inputRef) {
                    top.linkTo(labelRef.bottom)
                }
            // The list holds the length filter first, then the pattern filter.
            val inputFilters = mutableListOf<InputFieldFilter>(lengthFilter(lengthFilterState), patternFilter)
            PelneTroNameInputWithHint(
                modifier = inputModifier,
                outerModifier = inputConstraints,
                value = codeValue,
                onValueChange = CodeChangeHandler(viewModel, codeState)::onCodeChanged,
                enabled = isEnabled,
                hint = counterText,
                keyboardOptions = keyboardOptions,
                filters = inputFilters,
                onClick = ClearOrFocusAction(focusRequester, focusedState, viewModel, codeState)::clearOrFocus
            )

            PelneTroButtonDock(
                modifier = Modifier.constrainAs(buttonRef) {
                    bottom.linkTo(parent.bottom)
                },
                onClick = SubmitButtonComposable(onSubmit, viewModel, errorVisibleState, submitErrorState, timerState, codeState)
            )
        }
        // Wrapping onLayoutChanged in SideEffect makes it run only after this composition is
        // applied, and only when the rebuild changed the helper hash.
        if (scope.helpersHashCode != layoutChange) {
            SideEffect {
                onLayoutChanged()
            }
        }
    }
}
