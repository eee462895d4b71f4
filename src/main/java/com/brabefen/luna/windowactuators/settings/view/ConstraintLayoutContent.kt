package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.windowactuators.settings.viewmodel.WACreateCustomLocationViewModel
import com.pelnetro.design.composables.PelneTroNameInputWithHint
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.dimens

/**
 * Content of a constraint layout: a name input column pinned to the parent's top and a submit
 * button dock pinned to its bottom.
 */
internal class ConstraintLayoutContent(
    private val layoutTrigger: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onLayoutChanged: () -> Unit,
    private val focusRequester: FocusRequester,
    private val viewModel: WACreateCustomLocationViewModel,
    private val interactionSource: MutableInteractionSource,
    private val focusedState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val errorVisibleState: MutableState<Boolean>,
    private val hintState: State<String>,
    private val focusManager: FocusManager,
    private val onSubmit: (String) -> Unit,
) : @Composable () -> kotlin.Unit {
    @Composable
    override fun invoke() {
        // Writing this state invalidates the measure pass that reads it, so every recomposition is
        // followed by a fresh measure.
        layoutTrigger.value = Unit
        // Captured before reset so that a change to the helpers made during this composition can
        // be detected at the end.
        val myHashcode = scope.helpersHashCode
        // Drops the refs and helpers of the previous composition before createRefs builds them
        // again.
        scope.reset()
        with(scope) {
            val (nameInputText, submitButton) = createRefs()
            val nameInputModifier = Modifier.padding(
                start = dimens().spacing16,
                top = dimens().spacing28,
                end = dimens().spacing16
            ).constrainAs(nameInputText) {
                top.linkTo(parent.top)
            }
            Column(modifier = nameInputModifier, Arrangement.Top, Alignment.Start) {
                PelneTroParagraphMediumText(
                    text = stringResource(R.string.name_hint),
                )

                val textInputFocusRequester = Modifier
                    .focusRequester(focusRequester)
                    .padding(top = dimens().spacing24)
                    .onFocusChanged(FocusChangeHandler(focusedState)::updateFocus)

                // Name and error flag are read here, so changes to these states recompose this
                // content.
                val nameValue = getName(nameState)
                val isError = isErrorVisible(errorVisibleState)
                PelneTroNameInputWithHint(
                    modifier = textInputFocusRequester,
                    value = nameValue,
                    onValueChange = NameChangeHandler(viewModel, nameState)::onNameChanged,
                    interactionSource = interactionSource,
                    filters = mutableListOf(MaxLengthFilter(40)),
                    hint = hintState.readStateText(),
                    onClick = ClearNameHandler(viewModel, nameState)::clearName,
                )
            }
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(submitButton) {
                    bottom.linkTo(parent.bottom)
                }
            ) {
                SubmitButtonContent(focusManager, onSubmit, nameState, errorVisibleState).content()
            }
        }
        // Helpers changed during this composition, so the constraints have to be rebuilt
        if (scope.helpersHashCode != myHashcode) {
            // SideEffect runs the callback only after the composition is applied, never in the
            // middle of composing.
            SideEffect(onLayoutChanged)
        }
    }
}
