/*
 * Supplies the composable content for a forgot-password ConstraintLayout: a column with an
 * instruction text, two password fields and a password rules text, placed above a button dock that
 * holds the submit controls. Each time it is invoked, it writes the recompose trigger, marks where
 * the composition came from and resets the layout scope. It then creates two references,
 * constrains the column and the dock against each other, and emits their children. After every
 * successful composition, a side effect hands the scope, the two constraint-set states and the
 * channel to ConstraintSetUpdater.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet

import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.ResetPasswordState
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.ui.common.BannerState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.channels.Channel

internal class ConstraintLayoutContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val firstSet: MutableState<RawConstraintSet?>,
    private val secondSet: MutableState<RawConstraintSet?>,
    private val fieldTopPadding: Float,
    private val focusRequester: FocusRequester,
    private val newPasswordState: SinglePasswordState,
    private val confirmPasswordState: SinglePasswordState,
    private val newPasswordVisible: MutableState<Boolean>,
    private val confirmPasswordVisible: MutableState<Boolean>,
    private val resetState: ResetPasswordState,
    private val enabled: Boolean,
    private val focusManager: FocusManager,
    private val bannerState: BannerState,
    private val submitLabel: String,
    private val onSubmit: () -> Unit,
    private val backLabel: String,
    private val onDismiss: (forward: Boolean, removeState: Boolean) -> Unit
) {

    @Composable
    operator fun invoke() {
        // Writing this state on each recomposition notifies whatever reads it, such as a measure
        // policy that reads it, so the layout is remeasured when its content recomposes. This only
        // works if the state's policy does not treat an equal Unit as unchanged.
        recomposeTrigger.value = Unit
        // The source is only changed while it is still Unknown, so a value that was set earlier is
        // kept.
        if (compositionSource.value == CompositionSource.Unknown) compositionSource.value =
            CompositionSource.Content
        // The scope must be reset before createRefs so that references are handed out again from
        // the start on every recomposition. Otherwise each pass would add new references instead
        // of reusing the same two.
        scope.reset()
        // The first reference goes to the column and the second to the dock, and the column's
        // constraints refer to the dock.
        val (forgotPwdCard, dock) = scope.createRefs()
        with(scope) {
            Column(
                Modifier
                    .padding(
                        start = MainTheme.dimens.spacing16,
                        top = fieldTopPadding.dp,
                        end = MainTheme.dimens.spacing16,
                        bottom = 0.dp
                    )
                    .fillMaxWidth()
                    .constrainAs(
                        forgotPwdCard,
                        remember(fieldTopPadding, dock) {
                            // Keyed on the padding and the dock reference, so the constraint block
                            // is only rebuilt when one of them changes.
                            LinkTopBottomFillConstraints(fieldTopPadding, dock)
                        }
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                PelneTroParagraphMediumText(
                    modifier = Modifier.fillMaxWidth(),
                    text = stringResource(id = R.string.string_enter_new_pwd),
                    color = MainTheme.colors.contentSecondary
                )
                PelneTroVerticalSpacer16()
                PelneTroPasswordInputField(
                    modifier = Modifier.focusRequester(focusRequester),
                    value = newPasswordState.password,
                    onValueChange = remember(newPasswordState) {
                        // Remembered per state object, so the field gets the same callback
                        // instance across recompositions until the state itself is replaced.
                        PasswordUpdateReference(newPasswordState)
                    },
                    label = stringResource(id = R.string.string_new_pwd)
                )
                PelneTroVerticalSpacer16()
                PelneTroPasswordInputField(
                    modifier = Modifier.focusRequester(focusRequester),
                    value = confirmPasswordState.password,
                    onValueChange = remember(confirmPasswordState) {
                        // Same keying as the first field, but it updates the confirmation state.
                        ConfirmPasswordUpdateReference(confirmPasswordState)
                    },
                    label = stringResource(id = R.string.string_new_pwd_confirmation)
                )
                PelneTroVerticalSpacer16()
                PelneTroParagraphSmallText(
                    modifier = Modifier.padding(MainTheme.dimens.spacing8),
                    text = stringResource(id = R.string.string_pass_specs)
                )
            }
            // Remembered with no keys, so the dock's constraint object is created once and reused
            // for the life of this composition.
            val dockConstraints = remember { BottomToParentBottomConstraint }
            // Every submit-related value is passed through unchanged to SubmitButtonContent inside
            // the dock.
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(dock, dockConstraints),
                content = {
                    SubmitButtonContent(
                        resetState = resetState,
                        enabled = enabled,
                        focusManager = focusManager,
                        newPasswordState = newPasswordState,
                        bannerState = bannerState,
                        submitLabel = submitLabel,
                        onSubmit = onSubmit,
                        backLabel = backLabel,
                        onDismiss = onDismiss,
                        confirmPasswordState = confirmPasswordState,
                        newPasswordVisible = newPasswordVisible,
                        confirmPasswordVisible = confirmPasswordVisible
                    )
                }
            )
        }
        // SideEffect runs after each successful composition. The updater is keyed only on the
        // scope and the channel, so it keeps the first and second set states it was built with.
        SideEffect(
            effect = remember(scope, channel) {
                ConstraintSetUpdater(scope, firstSet, secondSet, channel)
            }
        )
    }
}
