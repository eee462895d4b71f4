/*
 * Composable content for a constraint layout screen: an intro header and body paragraph, then
 * either one or two bottom buttons, plus an optional alert dialog and loading spinner. Invoking it
 * first writes the layout trigger state. It then resets the scope, recreates the refs and
 * constrains the column and the button dock. Finally it compares the scope's helper hash with the
 * value from before the reset. If the hash changed, onSideEffect is scheduled, so the callback
 * runs only on passes where the helpers changed.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.dialog.PelneTroAlertDialog
import com.pelnetro.design.theme.dimens

internal class ConstraintLayoutContent(
    private val layoutTrigger: MutableState<Unit>,
    private val scope: ConstraintLayoutScope,
    private val onSideEffect: () -> Unit,
    private val showDoubleButtons: Boolean,
    private val showAlert: Boolean,
    private val alertTitle: String,
    private val alertMessage: String,
    private val onConfirm: () -> Unit,
    private val onDismiss: () -> Unit,
    private val isLoading: () -> Boolean,
    private val spinnerMessage: String?,
    private val headerText: String,
    private val highlightHeader: Boolean,
    private val bodyText: String,
    private val primaryText: String,
    private val onPrimaryClick: () -> Unit,
    private val secondaryText: String,
    private val onSecondaryClick: () -> Unit
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // Writing this state on every composition invalidates any snapshot reader of it, such as a
        // measure pass that reads the value, whenever this content recomposes.
        layoutTrigger.value = Unit

        with(scope) {
            // Captured before reset(), because the reset clears the helpers and the hash
            // afterwards reflects only what this pass adds.
            val previousHash = helpersHashCode
            // Clears ref and helper bookkeeping so that createRefs() below hands out the same
            // refs, in the same order, on every recomposition.
            reset()

            // Destructuring yields two distinct refs: content for the column and buttons for
            // whichever dock is shown.
            val (content, buttons) = createRefs()

            Column(
                modifier = Modifier.constrainAs(content) {
                    ContentConstraint()
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                introSection(
                    title = headerText,
                    highlightTitle = highlightHeader
                )

                PelneTroVerticalSpacer16()

                PelneTroParagraphMediumText(
                    modifier = Modifier
                        .padding(
                            start = dimens().spacing16,
                            end = dimens().spacing16
                        )
                        .align(Alignment.CenterHorizontally),
                    text = bodyText,
                )
            }

            // Exactly one dock is composed on each pass, and both use the buttons ref, so only one
            // child is ever constrained as buttons.
            if (showDoubleButtons) {
                PelneTroDoubleButtonDock(
                    modifier = Modifier.constrainAs(buttons) {
                        DoubleButtonDockConstraint()
                    },
                    primaryButton = {
                        DoublePrimaryButtonContent(
                            text = primaryText,
                            onClick = onPrimaryClick
                        ).Content()
                    },
                    secondaryButton = {
                        DoubleTertiaryButtonContent(
                            text = secondaryText,
                            onClick = onSecondaryClick
                        ).Content()
                    }
                )
            } else {
                PelneTroButtonDock(
                    modifier = Modifier.constrainAs(buttons) {
                        SingleButtonDockConstraint()
                    },
                    primaryButton = {
                        SinglePrimaryButtonContent(
                            text = primaryText,
                            onClick = onPrimaryClick
                        ).Content()
                    }
                )
            }

            // The dialog is composed only while showAlert is true. Its two button labels come from
            // string resources, and onConfirm and onDismiss are passed through unchanged.
            if (showAlert) {
                PelneTroAlertDialog(
                    title = alertTitle,
                    message = alertMessage,
                    positiveButtonText = stringResource(2132082931),
                    negativeButtonText = stringResource(2132083002),
                    onPositiveClick = onConfirm,
                    onNegativeClick = onDismiss
                )
            }

            // isLoading is a function, so it is evaluated during this composition. A null
            // spinnerMessage suppresses the spinner even while loading.
            if (isLoading()) {
                val message = spinnerMessage
                if (message != null) {
                    PelneTroProgressSpinnerModal(message)
                }
            }

            // onSideEffect is scheduled only when this pass changed the helper hash. SideEffect
            // defers the call until the composition has been applied.
            if (helpersHashCode != previousHash) {
                SideEffect(onSideEffect)
            }
        }
    }
}
