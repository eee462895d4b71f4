/*
 * Renders the complete-profile screen from a state snapshot and callbacks fixed at construction,
 * then draws it when the instance is invoked inside composition. The name fields show only what
 * uiState holds and send edits out through onFirstNameChange and onLastNameChange, so typed text
 * appears only after the caller supplies a new CompleteProfileUiState. The submit and skip
 * handlers are each built from the tracker together with their callback. After the layout, two
 * uiState flags drive the rest: showCommonError shows a blocking alert and updateUserNameSuccess
 * starts a one-shot call to onUpdateSuccess.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.R as SharedR
import com.brabefen.luna.analytics.registration.tracker.OnTrackingEventCompleteProfilePage
import com.brabefen.luna.onboard.registration.vm.CompleteProfileUiState
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.MainTheme

/**
 * Body of the complete-profile screen: icon, name fields, submit and skip buttons,
 * plus the common error alert.
 */
class CompleteProfileContent(
    private val uiState: CompleteProfileUiState,
    private val onAlertDismiss: () -> Unit,
    private val onUpdateSuccess: () -> Unit,
    private val subtitleOffset: Dp,
    private val buttonOffset: Dp,
    private val iconOffset: Dp,
    private val onFirstNameChange: (String) -> Unit,
    private val onLastNameChange: (String) -> Unit,
    private val contentPadding: Dp,
    private val tracker: OnTrackingEventCompleteProfilePage,
    private val onSubmitClick: () -> Unit,
    private val isSkipHidden: Boolean,
    private val onSkipClick: () -> Unit
) {
    /**
     * Because every input is a constructor property, the caller must build a new instance with
     * fresh state for the screen to change; invoking an old instance again redraws old values.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        ConstraintLayout(
            modifier = Modifier.Companion.fillMaxSize(),
            content = content@{
                // Each of the three references is constrained through a helper block; the subtitle
                // block also receives the icon reference, while the icon and button blocks depend
                // only on their offsets.
                val (
                    icon, subtitle, button
                    ) = createRefs()

                // The clickable modifier is applied with enabled set to false, so taps on the icon
                // trigger no click handling.
                Image(
                    painter = painterResource(id = SharedR.drawable.quote),
                    modifier = Modifier
                        .size(IconSize)
                        .constrainAs(
                            ref = icon,
                            constrainBlock = IconConstraintBlock(
                                iconOffset = iconOffset
                            )
                        )
                        .clickable(
                            enabled = false,
                            onClick = NoOpClickAction
                        ),
                    contentDescription = null
                )

                // Both fields are disabled while isProcessing is true, so the names cannot change
                // while a request is running.
                Column(
                    modifier = Modifier
                        .padding(MainTheme.dimens.spacing16)
                        .constrainAs(
                            ref = subtitle,
                            constrainBlock = SubtitleConstraintBlock(
                                animatedIcon = icon,
                                subtitleOffset = subtitleOffset
                            )
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        PelneTroInputField(
                            value = uiState.firstNameValue,
                            onValueChange = onFirstNameChange,
                            enableElement = !uiState.isProcessing,
                            placeholder = stringResource(id = SharedR.string.about_your_profile_first_name_hint)
                        )
                        PelneTroVerticalSpacer16()
                        PelneTroInputField(
                            value = uiState.lastNameValue,
                            onValueChange = onLastNameChange,
                            enableElement = !uiState.isProcessing,
                            placeholder = stringResource(id = SharedR.string.about_your_profile_last_name_hint)
                        )
                    }
                )

                // The primary button is enabled only when both checks pass: with canSubmit() true
                // and isProcessing true it stays disabled, and it becomes enabled once processing
                // is false again.
                Column(
                    modifier = Modifier
                        .constrainAs(
                            ref = button,
                            constrainBlock = ButtonConstraintBlock(
                                buttonOffset = buttonOffset
                            )
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        PelneTroPrimaryButton(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = contentPadding)
                                .imePadding(),
                            text = stringResource(id = SharedR.string.next),
                            enabled = uiState.canSubmit() && !uiState.isProcessing,
                            onClick = SubmitClickAction(
                                tracker,
                                onSubmitClick
                            )
                        )

                        if (!isSkipHidden) {
                            // The spacer and skip button are composed only when isSkipHidden is
                            // false, and the navigation-bar inset belongs to the skip button
                            // alone, so hiding skip also removes that bottom inset.
                            PelneTroVerticalSpacer12()
                            PelneTroTertiaryButton(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = contentPadding)
                                    .navigationBarsPadding(),
                                text = stringResource(id = SharedR.string.skip_now),
                                onClick = CompleteProfileSkipAction(
                                    tracker,
                                    onSkipClick
                                )
                            )
                        }
                    }
                )
            }
        )

        // The alert is composed outside the ConstraintLayout and stays on screen for as long as
        // showCommonError is true.
        if (uiState.showCommonError) {
            // Back presses and taps outside do not close it, so onAlertDismiss must lead the
            // caller to clear showCommonError, or the alert remains.
            PelneTroAlert(
                title = stringResource(id = SharedR.string.common_error_title),
                description = stringResource(id = SharedR.string.common_error),
                confirmButtonText = stringResource(id = SharedR.string.ok_capital),
                onDismiss = onAlertDismiss,
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        }

        // This call runs inside an effect that starts when updateUserNameSuccess becomes true, so
        // recomposition while the flag stays true does not invoke onUpdateSuccess again.
        if (uiState.updateUserNameSuccess)
            // With the Unit key the effect restarts only when it re-enters composition, so if the
            // flag goes false and then true again, onUpdateSuccess runs a second time.
            LaunchedEffect(Unit) { onUpdateSuccess() }
    }
}
