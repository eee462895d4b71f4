/*
 * Composable content for the complete-profile screen, built in a ConstraintLayout scope: an icon,
 * a column with first- and last-name fields, and a column holding a submit button and an optional
 * skip button. Each composition marks the content as composed, resets the scope and recreates its
 * three refs, then ties each child to a remembered constraint block. Field values and enabled
 * flags come from uiState, edits go to the name callbacks, and button clicks are wrapped in
 * tracking actions. After the composition is applied, a side effect snapshots the scope's
 * constraints into the constraint-set states or the channel.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.RawConstraintSet
import com.brabefen.luna.analytics.registration.tracker.OnTrackingEventCompleteProfilePage
import com.brabefen.luna.onboard.registration.vm.CompleteProfileUiState
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel

class ConstraintLayoutContent(
    private val composedState: MutableState<Unit?>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<RawConstraintSet>,
    private val constraintSetState: MutableState<RawConstraintSet?>,
    private val lastConstraintSetState: MutableState<RawConstraintSet?>,
    private val titleGap: Float,
    private val buttonTopMargin: Float,
    private val iconTopMargin: Float,
    private val uiState: CompleteProfileUiState,
    private val onFirstNameChange: (String) -> Unit,
    private val onLastNameChange: (String) -> Unit,
    private val horizontalPadding: Dp,
    private val trackingPage: OnTrackingEventCompleteProfilePage?,
    private val onSubmitClick: () -> Unit,
    private val hideSkipButton: Boolean,
    private val onSkipClick: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Assigned on every composition, so anything reading composedState through snapshots sees
        // a write each time this content runs.
        composedState.value = Unit
        // Only the first composition moves the source off Unknown; later ones keep whatever value
        // is already set.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears refs and constraints from the previous pass, so createRefs below starts fresh and
        // the same refs line up with the same children each time.
        scope.reset()
        with(scope) {
            // Destructuring takes the first three refs in order: icon, the input column (subtitle)
            // and the button column.
            val (icon, subtitle, button) = scope.createRefs()

            // Icon
            Image(
                painter = painterResource(R.drawable.ic_registration),
                contentDescription = null,
                modifier = Modifier.size(iconSize)
                    .constrainAs(
                        ref = icon,
                        constrainBlock = remember(iconTopMargin) {
                            // Keyed on iconTopMargin, so the block is rebuilt when the margin
                            // changes.
                            IconConstraintBlock(iconTopMargin)
                        }
                    ).clickable(onClick = remember { NoOp })
            )

            // Input fields
            Column(
                modifier = Modifier.padding(MainTheme.dimens.spacing16)
                    .constrainAs(
                        ref = subtitle,
                        constrainBlock = remember(icon, titleGap) {
                            // The block receives the icon ref, so it is keyed on that ref as well
                            // as on titleGap; a change in either rebuilds it.
                            InputFieldsConstraintBlock(icon, titleGap)
                        }
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // First Name Input
                PelneTroInputField(
                    value = uiState.firstNameValue,
                    onValueChange = onFirstNameChange,
                    enabled = !uiState.isProcessing,
                    hint = stringResource(R.string.registration_complete_profile_field_first_name)
                )

                PelneTroVerticalSpacer16()

                // Last Name Input
                PelneTroInputField(
                    value = uiState.lastNameValue,
                    onValueChange = onLastNameChange,
                    enabled = !uiState.isProcessing,
                    hint = stringResource(R.string.registration_complete_profile_field_last_name)
                )
            }

            // Buttons
            Column(
                modifier = Modifier.constrainAs(
                    ref = button,
                    constrainBlock = remember(buttonTopMargin) {
                        // Keyed only on buttonTopMargin, so the same block instance is reused
                        // across recompositions until that margin changes.
                        ButtonConstraintBlock(buttonTopMargin)
                    }
                ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Submit Button
                PelneTroPrimaryButton(
                    modifier = Modifier.fillMaxWidth()
                        .padding(horizontal = horizontalPadding)
                        .imePadding(),
                    text = stringResource(R.string.registration_complete_profile_button_submit),
                    enabled = uiState.canSubmit() && !uiState.isProcessing,
                    onClick = remember(trackingPage, onSubmitClick) {
                        // Rebuilt only when the tracker or callback changes, so the button keeps
                        // an equal onClick between recompositions. The button is enabled only when
                        // canSubmit() holds and nothing is processing; while isProcessing is true,
                        // both name fields are disabled as well.
                        SubmitClickAction(trackingPage, onSubmitClick)
                    }
                )

                // Skip Button
                if (!hideSkipButton) {
                    // The spacer sits inside the branch, so hiding the skip button also removes
                    // the 12 gap under the submit button.
                    PelneTroVerticalSpacer12()
                    // This button carries navigationBarsPadding, while the submit button above
                    // carries imePadding.
                    PelneTroTertiaryButton(
                        modifier = Modifier.fillMaxWidth()
                            .padding(horizontal = horizontalPadding)
                            .navigationBarsPadding(),
                        text = stringResource(R.string.registration_complete_profile_button_skip),
                        onClick = remember(trackingPage, onSkipClick) {
                            CompleteProfileSkipAction(trackingPage, onSkipClick)
                        }
                    )
                }
            }
        }
        // Runs only after the composition is applied, when the refs and constraints for this pass
        // have all been recorded in the scope.
        SideEffect(
            remember(scope, channel) {
                // Remembered per scope and channel only; the action reads the constraint-set
                // states when it runs, so their current values decide between seeding and sending.
                ConstraintSetSyncAction(scope, constraintSetState, lastConstraintSetState, channel)
            }
        )
    }
}
