/*
 * Builds the children of a constraint layout for entering a numeric code: a description line, a
 * code input limited to six characters, a helper or error line shown only in some states, and a
 * bottom button dock. All children are placed through one shared ConstraintLayoutScope. That scope
 * is reset and its refs are created on every call, before any child is constrained. A remembered
 * side effect is registered last, after all children are emitted. Focus, submission, code, error
 * and dialog states are passed in as MutableState objects and read or written directly by the
 * children.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.R
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

/**
 * Holds every state and callback the content needs, so invoke can be called again on each
 * composition without capturing anything else.
 */
private class ConstraintLayoutContent(
    val recomposeTrigger: MutableState<Unit>,
    val compositionSource: Ref<CompositionSource>,
    val constraintScope: ConstraintLayoutScope,
    val effectChannel: Channel<Any>,
    val stateOne: MutableState<*>,
    val stateTwo: MutableState<*>,
    val isConfirmed: Boolean,
    val focusRequester: FocusRequester,
    val submittedState: MutableState<Boolean>,
    val personalCodeState: MutableState<String>,
    val codeErrorState: MutableState<Boolean>,
    val submitText: String,
    val onSubmit: (String) -> Unit,
    val deleteDialogState: MutableState<Boolean>,
    val deleteDialogVisibleState: MutableState<Boolean>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        recomposeTrigger.value = Unit
        // Only an Unknown source is changed to Content; any other source already recorded is kept.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears what the previous pass left in the scope, so createRefs below hands out a fresh
        // set instead of adding to old references.
        constraintScope.reset()
        val spacing = MainTheme.dimens.spacing16
        // descriptionRef is never assigned to a child here; it serves only as the anchor for the
        // description text's top edge.
        val (descriptionRef, topRef, codeFieldRef, bottomRef, errorRef) = constraintScope.createRefs()

        // isConfirmed picks the confirm-code text; otherwise the create-code text is shown.
        val descriptionText = if (isConfirmed) stringResource(R.string.alert_confirm_code_description) else stringResource(
            R.string.alert_create_code_description
        )
        // The first padding adds spacing24 above the text, and the second adds spacing on both
        // horizontal sides.
        val descriptionModifier = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = MainTheme.dimens.spacing24, end = 0.dp, bottom = 0.dp)
            .padding(horizontal = spacing)
        PelneTroParagraphMediumText(
            modifier = with(constraintScope) {
                descriptionModifier.constrainAs(topRef) {
                    top.linkTo(descriptionRef.bottom)
                }
            },
            text = descriptionText
        )

        val codeFieldModifierBase = Modifier
            .fillMaxWidth()
            .padding(start = 0.dp, top = spacing, end = 0.dp, bottom = 0.dp)
            .padding(horizontal = spacing)
        // Focus changes write straight into submittedState, so gaining focus sets it to true and
        // losing focus sets it to false.
        val codeFieldModifier = with(constraintScope) {
            codeFieldModifierBase.constrainAs(codeFieldRef) {
                top.linkTo(topRef.bottom)
            }
        }.focusRequester(focusRequester).onFocusChanged { focusState ->
            submittedState.value = focusState.isFocused
        }

        // MaxLengthFilter(6) keeps the input to six characters, and the number keyboard is
        // requested. isError is true only when both isCodeFieldError and isSubmitted return false.
        PelneTroNameInputField(
            modifier = codeFieldModifier,
            textValue = getPersonalCode(personalCodeState),
            onValueChange = CodeChangeHandler(personalCodeState),
            cursorSelectionStatus = CursorSelection.END,
            isError = !isCodeFieldError(codeErrorState) && !isSubmitted(submittedState),
            listInputFilter = mutableListOf(MaxLengthFilter(6)),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            focusAction = ClearOrFocusAction(
                focusRequester,
                submittedState,
                personalCodeState
            )
        )

        // Worked cases: if submitted, the line shows in contentPrimary. If not submitted and
        // isCodeFieldError is false, it shows in contentNegative. If not submitted and
        // isCodeFieldError is true, no line is emitted.
        if (isSubmitted(submittedState) || !isCodeFieldError(codeErrorState)) {
            // The line is positioned from the code field's ref with spacing as the gap, instead of
            // using a lambda constraint.
            val errorRefTopConstraint = BottomToBottomConstraint(codeFieldRef, spacing)
            val errorModifier = with(constraintScope) {
                Modifier.constrainAs(errorRef, errorRefTopConstraint)
            }.padding(horizontal = spacing)
            val errorMessage = stringResource(R.string.settings_access_management_create_pin_description)
            val errorColor = if (!isCodeFieldError(codeErrorState) && !isSubmitted(submittedState)) {
                MainTheme.colors.contentNegative
            } else {
                MainTheme.colors.contentPrimary
            }
            PelneTroParagraphSmallText(
                modifier = errorModifier,
                text = errorMessage,
                color = errorColor
            )
        }

        // Pins the button dock to the parent's bottom edge, with one spacing unit as the margin.
        val buttonModifier = with(constraintScope) {
            Modifier.constrainAs(bottomRef) {
                bottom.linkTo(parent.bottom, margin = spacing)
            }
        }
        // The submit button gets the same code, error and delete-dialog states the field uses, so
        // it works on the values shown on screen.
        val buttonsConfig = SubmitButtonContent(
            text = submitText,
            onSubmit = onSubmit,
            isError = codeErrorState,
            personalCode = personalCodeState,
            dialogState = deleteDialogState
        )
        val deleteDialogConfig = TertiaryButtonContent(deleteDialogVisibleState)
        PelneTroDoubleButtonDock(
            modifier = buttonModifier,
            buttonsConfig = buttonsConfig,
            deleteDialogContent = deleteDialogConfig
        )

        // Keyed on the scope and the channel, so the side-effect object is rebuilt only when one
        // of them changes. SideEffect runs it after each composition that succeeds.
        val layoutSideEffect =
            remember(constraintScope, effectChannel) {
            ConstraintLayoutSideEffect(
                constraintScope,
                stateOne,
                stateTwo,
                effectChannel
            )
        }
        SideEffect(layoutSideEffect)
    }
}
