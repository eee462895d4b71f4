/*
 * Renders the body of the alarm access code screen inside a ConstraintLayout: a description, a
 * numeric code field of up to six characters, a conditional message and a two-button dock. The
 * class is a composable function object that holds the screen's MutableState values. Reading them
 * in invoke makes this content recompose when they change, and the handler objects it passes down
 * write back to those same states. Each call writes the trigger, records the scope's helper hash,
 * resets the scope and declares the constrained children. It then schedules onSideEffect if the
 * hash changed.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.pelnetro.design.composables.CursorSelection
import com.pelnetro.design.composables.PelneTroNameInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.inputField.MaxLengthFilter
import com.pelnetro.design.theme.MainTheme

class ConstraintLayoutContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onSideEffect: () -> Unit,
    private val hasPersonalCode: Boolean,
    private val codeFocusRequester: FocusRequester,
    private val isSubmitted: MutableState<Boolean>,
    private val personalCode: MutableState<String>,
    private val codeFieldError: MutableState<Boolean>,
    private val submitTitle: String,
    private val onSubmit: (String) -> Unit,
    private val isCodeConfirmed: MutableState<Boolean>,
    private val deleteDialogVisible: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * The suppression lets invoke read helpersHashCode and call reset on the
     * ConstraintLayoutScope, which are not visible from this module.
     */
    @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
    @Composable
    override fun invoke() {
        // Writing the tracker makes its readers recompose in the same pass as the content
        recomposeTrigger.value = Unit
        // This value is captured before reset and before the children are declared, so the
        // comparison at the end shows whether this pass changed the helpers.
        val helpersHashCode = scope.helpersHashCode

        // Clears the refs and helpers from the previous composition so that createRefs and
        // constrainAs start fresh instead of piling up across recompositions.
        scope.reset()

        with(scope) {
            val spacing16 = MainTheme.dimens.spacing16
            // The refs are destructured in order, and each child binds its modifier to one of them
            // through constrainAs.
            val (mainTextRef, codeDescriptionRef, codeInputRef, submitButtonRef, errorTextRef) = createRefs()

            // hasPersonalCode picks the string: true gives the EnterCodeDescription text, and
            // false gives the _noCode variant.
            val descriptionText =
                stringResource(
                    if (hasPersonalCode) {
                        com.brabefen.luna.ui.main.R.string.alarmAccessManagementEnterCodeDescription
                    } else {
                        com.brabefen.luna.ui.main.R.string.alarmAccessManagementEnterCodeDescription_noCode
                    },
                )
            PelneTroParagraphMediumText(
                text = descriptionText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = MainTheme.dimens.spacing24)
                    .padding(horizontal = spacing16)
                    .constrainAs(codeDescriptionRef) {
                        top.linkTo(mainTextRef.bottom)
                    },
            )

            // Edits reach personalCode through CodeChangeHandler, and MaxLengthFilter bounds the
            // code to six characters. The field is enabled only while codeFieldError and
            // isSubmitted are both false, so setting either flag locks it on the next
            // recomposition.
            PelneTroNameInputField(
                inputFieldState = personalCode.value,
                onValueChange = InputFieldsDefaultCode.CodeChangeHandler(fieldState = personalCode),
                cursorSelection = CursorSelection.END,
                enabled = !codeFieldError.value && !isSubmitted.value,
                filters = mutableListOf(MaxLengthFilter(maxLength = 6)),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                onClearActionClick = InputFieldsDefaultCode.ClearOrFocusAction(
                    focusRequester = codeFocusRequester,
                    isSubmitted = isSubmitted,
                    fieldState = personalCode,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = spacing16)
                    .padding(horizontal = spacing16)
                    .constrainAs(codeInputRef) {
                        // The vertical order runs from the description to the input and then to
                        // the message. Each child links its top to the bottom of the one before
                        // it.
                        top.linkTo(codeDescriptionRef.bottom)
                    }
                    .focusRequester(focusRequester = codeFocusRequester)
                    .onFocusChanged(
                        onFocusChanged = InputFieldsDefaultCode.FocusChangeHandler(
                            isSubmitted = isSubmitted,
                        ),
                    ),
            )

            // The message is hidden only when isSubmitted is false and codeFieldError is true. For
            // example, false/true hides it, while false/false or true/anything shows it.
            if (isSubmitted.value || !codeFieldError.value) {
                // The color is contentNegative only when both flags are false, as in an
                // unsubmitted state with no error. Every other shown case, meaning a submitted
                // one, uses contentPrimary.
                PelneTroParagraphSmallText(
                    modifier = Modifier
                        .constrainAs(errorTextRef) {
                            // Places the message spacing16 below the input field.
                            top.linkTo(codeInputRef.bottom, spacing16)
                        }
                        .padding(horizontal = spacing16),
                    text = stringResource(2132084655),
                    color = if (!codeFieldError.value && !isSubmitted.value) {
                        MainTheme.colors.contentNegative
                    } else {
                        MainTheme.colors.contentPrimary
                    },
                )
            }

            // The dock is pinned spacing16 above the parent bottom. SubmitButtonContent shares
            // personalCode, codeFieldError and isCodeConfirmed with this screen, and
            // TertiaryButtonContent shares deleteDialogVisible.
            PelneTroDoubleButtonDock(
                modifier = Modifier.constrainAs(submitButtonRef) {
                    bottom.linkTo(parent.bottom, spacing16)
                }, // submitButtonRef
                primaryContent = SubmitButtonContent(
                    submitTitle = submitTitle,
                    onSubmit = onSubmit,
                    codeFieldError = codeFieldError,
                    personalCode = personalCode,
                    isCodeConfirmed = isCodeConfirmed,
                ),
                secondaryContent = TertiaryButtonContent(
                    deleteDialogVisible = deleteDialogVisible,
                ),
            )
        }

        // Changed helpers require a new measurement
        if (scope.helpersHashCode != helpersHashCode) {
            // SideEffect runs after the composition is applied, so onSideEffect fires only in
            // passes where the declared helpers differ from those recorded before reset.
            SideEffect(onSideEffect)
        }
    }
}
