/*
 * Composes the entry-code screen in a ConstraintLayout scope, with a title paragraph pinned to the
 * parent top, a numeric input linked below it and a submit button dock pinned to the parent
 * bottom. The input, the hint and the submit button all read and write the same shared states, so
 * typing, clearing and error display stay in step. Both typing and tapping store the old code on
 * the view model before entryCodeState changes. After each composition a remembered side effect
 * receives the scope, emptyState, focusState and channel.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.brabefen.luna.ui.settings.accessManagement.entrycode.EntryCodeViewModel
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.AllowPatternFilter
import com.pelnetro.design.composables.inputField.InputFieldFilter
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.channels.Channel

class CreateEntryCodeInputScreenLayoutContent(private val unitState: MutableState<Unit>, private val compositionSource: Ref<CompositionSource>, private val scope: ConstraintLayoutScope, private val channel: Channel<Unit>, private val emptyState: MutableState<Unit>, private val focusState: MutableState<Boolean>, private val labelRes: Int, private val focusRequester: FocusRequester, private val currentLength: Int, private val maxLength: Int, private val filter: AllowPatternFilter, private val viewModel: EntryCodeViewModel, private val entryCodeState: MutableState<String>, private val focusedState: MutableState<Boolean>, private val errorVisibleState: MutableState<Boolean>, private val errorResState: MutableIntState, private val patternState: MutableState<Boolean>, private val onSubmit: (Any) -> Unit, private val submitEnabledState: MutableState<Boolean>, private val timeState: MutableLongState) {
    @Composable
    operator fun invoke() {
        unitState.value = Unit
        // Only the first pass moves the source from Unknown to Content; later passes keep whatever
        // source is already set.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // The scope is reset before createRefs, so each pass starts its references from a clean
        // scope.
        scope.reset()
        with(scope) {
            val (title, body, dock) = createRefs()

            PelneTroParagraphMediumText(
                text = stringResource(labelRes),
                modifier = Modifier.padding(MainTheme.dimens.spacing16).constrainAs(title) { top.linkTo(parent.top) }
            )

            PelneTroNameInputWithHint(
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .padding(top = MainTheme.dimens.spacing24)
                    .onFocusChanged { focusState ->
                        focusedState.value = focusState.isFocused
                    },
                value = entryCode(entryCodeState),
                onValueChange = remember(viewModel) { {
                    // Order matters: the previous code is read from entryCodeState before the new
                    // text replaces it.
                    viewModel.entryCodePreviousValue = entryCodeState.value
                    entryCodeState.value = it
                } },
                keyboardOptions = KeyboardOptions.Default.copy(keyboardType = KeyboardType.Number),
                cursorSelection = CursorSelection.END,
                hint = when {
                    // This case is checked first, so an unfocused field with a visible error gets
                    // an empty hint whatever the lengths are; for example, unfocused with an error
                    // at 6 of 6 still shows "".
                    hasFocus(focusedState).not() && isErrorVisible(errorVisibleState) -> ""
                    // For a full code such as 6 of 6, only currentLength is passed as a format
                    // argument; otherwise both counts are passed, for example 3 and 6.
                    currentLength == maxLength -> {
                        stringResource(errorResState.errorStringRes(), currentLength)
                    }

                    else -> {
                        stringResource(errorResState.errorStringRes(), currentLength, maxLength)
                    }
                },
                outerModifier = Modifier
                    .padding(start = MainTheme.dimens.spacing16, end = MainTheme.dimens.spacing16, bottom = MainTheme.dimens.spacing16)
                    .constrainAs(body) { top.linkTo(title.bottom) },
                filters = mutableListOf<InputFieldFilter>(patternFilter(patternState), filter),
                onClick = remember(viewModel) {
                    {
                        // The tap saves the old code, empties the field, marks it unfocused and
                        // then requests focus; once focus arrives, onFocusChanged above sets
                        // focusedState again.
                        viewModel.entryCodePreviousValue = entryCodeState.value
                        entryCodeState.value = ""
                        focusedState.value = false
                        focusRequester.requestFocus()
                    }
                }
            )
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(dock) { bottom.linkTo(parent.bottom) }
            ) {
                SubmitButtonComposable(onSubmit, viewModel, errorVisibleState, submitEnabledState, timeState, entryCodeState).SubmitButtonContent()
            }
        }
        // The side effect is remembered per scope and channel, so one instance runs after each
        // composition until either key changes; new emptyState or focusState objects alone do not
        // replace it.
        SideEffect(remember(scope, channel) { ConstraintLayoutSideEffect(scope, emptyState, focusState, channel) })
    }
}
