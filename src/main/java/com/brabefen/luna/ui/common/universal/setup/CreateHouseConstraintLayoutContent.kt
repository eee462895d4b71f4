/*
 * Builds the content of a ConstraintLayout for a setup form: a column with a title and a
 * length-limited text input, and a button dock below it. Before declaring children, it writes the
 * recompose trigger, records the composition source and resets the scope, because constraints are
 * rebuilt on every composition. Text, focus, clear-icon and error flags arrive as caller-owned
 * states, so typing and clearing write straight back to the caller. The function ends with a
 * SideEffect that hands the scope, two Boolean states and a channel to ConstraintLayoutSideEffect.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

@Composable
fun ConstraintLayoutContent(
    recomposeTrigger: MutableState<Unit>,
    compositionSource: Ref<CompositionSource>,
    scope: ConstraintLayoutScope,
    channel: Channel<Unit>,
    sideEffectStateA: MutableState<Boolean>,
    sideEffectStateB: MutableState<Boolean>,
    focusRequester: FocusRequester,
    editable: Boolean,
    maxLength: Int,
    focusState: MutableState<Boolean>,
    textState: MutableState<String>,
    showClearState: State<Boolean>,
    isInvalidState: MutableState<Boolean>,
    errorState: MutableState<String>,
    onSubmit: (String) -> Unit,
    focusManager: FocusManager,
    viewModel: UniversalDeviceSetupViewModel,
    uiState: MutableState<Boolean>,
) {
    // Writing this state on every composition lets readers of it, such as a measure policy, be
    // invalidated; because the value is Unit, the write counts only if the state's equality policy
    // treats equal values as a change.
    recomposeTrigger.value = Unit
    // Only the first composition moves the source from Unknown to Content; later values are left
    // as they are.
    if (compositionSource.value == CompositionSource.Unknown) {
        compositionSource.value = CompositionSource.Content
    }
    // Reset comes before createRefs so each composition declares its references and constraints
    // from scratch instead of adding to the previous pass.
    scope.reset()
    val (column, buttonDock) = scope.createRefs()
    // constrainAs is a ConstraintLayoutScope member, so it needs with(scope); padding is applied
    // inside the constrained bounds.
    val ColumnModifier =
        with(scope) {
            Modifier
                .padding(
                    start = MainTheme.dimens.spacing16,
                    end = MainTheme.dimens.spacing16,
                    top = MainTheme.dimens.spacing28,
                    bottom = 0.dp
                )
                .constrainAs(column, ColumnConstraintsDefault)
        }

    Column(
        ColumnModifier,
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top
    ) {
        val titleText = stringResource(id = R.string.lunaVACSetupWifiPopUpTitle)
        PelneTroParagraphMediumText(text = titleText)

        val deviceNameInputFieldModifier =
            Modifier
                .padding(top = MainTheme.dimens.spacing24)
                .focusRequester(focusRequester)
                .onFocusChanged {
                    focusState.value = it.isFocused
                }
        val title = houseText(textState)
        val onValueChange: (String) -> Unit = { text: String ->
            textState.value = text
        }
        // The trailing icon clears the text when shown as a clear icon, otherwise focuses the field
        val clearForegroundClick: () -> Unit = {
            if (showClearIcon(showClearState)) {
                // Clearing writes an empty string to the shared text state, which the caller also
                // holds.
                textState.value = ""
            } else if (editable) {
                focusRequester.requestFocus()
            }
        }
        // The icon mirrors the click branches; for example, with showClear false and editable
        // true, a pencil shows and a click requests focus, and with both false there is no icon at
        // all.
        val foregroundIcon = if (showClearIcon(showClearState)) {
            Icons.XMARK_CIRCLE_FILLED
        } else if (editable) Icons.PENCIL else null

        // A new MaxLengthFilter is created each composition, so input is capped at the current
        // maxLength.
        PelneTroInputWithHint(
            modifier = deviceNameInputFieldModifier,
            hint = title,
            onValueChange = onValueChange,
            trailingClick = clearForegroundClick,
            trailingIcon = foregroundIcon,
            hasError = isInvalid(isInvalidState),
            filters = mutableListOf(MaxLengthFilter(maxLength)),
            errorMessage = errorText(errorState)
        )
        // Keyed on Unit, this effect requests focus only once when the column enters composition,
        // not on later recompositions.
        LaunchedEffect(Unit) {
            focusRequester.requestFocus()
        }
    }
    val ButtonDockModifier =
        with(scope) {
            Modifier.constrainAs(
                buttonDock,
                ButtonDockConstraintsDefault
            )
        }
    // The dock gets the same text state as the input, so a submit sees the current typed value.
    PelneTroButtonDock(
        modifier = ButtonDockModifier,
        content = ButtonDockContent(
            onSubmit = onSubmit,
            focusManager = focusManager,
            viewModel = viewModel,
            uiState = uiState,
            textState = textState
        )
    )
    // SideEffect runs after every successful composition is applied, so the effect sees the scope
    // with all constraints declared in this pass.
    SideEffect(
        effect = ConstraintLayoutSideEffect(
            scope,
            sideEffectStateA,
            sideEffectStateB,
            channel
        )
    )
}
