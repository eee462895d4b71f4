/*
 * Lays out the password-reset form: a column with an intro paragraph, two password inputs and the
 * criteria text, sitting above a bottom button dock, plus two modal alerts drawn after the layout.
 * All state and callbacks arrive through the constructor, and Content only reads them during
 * composition. Field values and error flags come from the passed-in password states and
 * MutableState flags, so a change made elsewhere redraws this screen. Submit and back handling is
 * passed on to SubmitButtonContent, which gets the same states and flags.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.ResetPasswordState
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.forgotpwd.vm.ForgotMyPwdUiState
import com.brabefen.luna.ui.common.BannerState
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.theme.MainTheme

/**
 * Holds no state of its own; each composition of Content reads the current values of the state
 * objects it was given.
 */
class ResetPwdScaffoldContent(
    private val uiState: ForgotMyPwdUiState,
    private val onDismiss: () -> Unit,
    private val onConfirm: () -> Unit,
    private val space: Dp,
    private val requester: FocusRequester,
    private val passwordState: SinglePasswordState,
    private val confirmPasswordState: SinglePasswordState,
    private val passwordError: MutableState<Boolean>,
    private val confirmError: MutableState<Boolean>,
    private val resetState: ResetPasswordState,
    private val isSubmitEnabled: Boolean,
    private val focusManager: FocusManager,
    private val bannerState: BannerState,
    private val submitLabel: String,
    private val backAction: () -> Unit,
    private val backLabel: String,
    private val onSubmit: (String, String) -> Unit,
    private val dialogState: MutableState<Boolean>
) {

    /**
     * The padding values are applied first on the root layout, so the whole form, footer included,
     * stays inside the area the caller reserves.
     */
    @Composable
    fun Content(it: PaddingValues) {
        ConstraintLayout(
            modifier = Modifier
                .padding(it)
                .fillMaxSize()
        ) {
            // Two references let the column's bottom edge be tied to the top of the button dock.
            val (content, footer) = createRefs()
            val spacing = MainTheme.dimens.spacing16

            Column(
                modifier = Modifier
                    .padding(start = spacing, top = space, end = spacing)
                    .fillMaxWidth()
                    .constrainAs(content) {
                        // The column runs from the parent top down to `space` above the footer,
                        // and fillToConstraints makes its height exactly that gap; with space at
                        // 24dp the column ends 24dp above the dock and also starts 24dp below its
                        // top padding edge.
                        top.linkTo(parent.top)
                        bottom.linkTo(footer.top, space)
                        height = Dimension.fillToConstraints
                    },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                PelneTroParagraphMediumText(
                    Modifier.fillMaxWidth(),
                    stringResource(2132087011),
                    MainTheme.colors.contentSecondary
                )
                PelneTroVerticalSpacer16()
                // The text shown is read from passwordState and edits go back through its change
                // handler; isError reads passwordError.value, so setting that flag redraws the
                // field with error styling.
                PelneTroPasswordInputField(
                    Modifier.focusRequester(requester),
                    passwordState.password,
                    passwordState::onPasswordChange,
                    isError = passwordError.value,
                    label = stringResource(2132087012)
                )
                PelneTroVerticalSpacer16()
                // Both password fields share the same focus requester
                PelneTroPasswordInputField(
                    Modifier.focusRequester(requester),
                    confirmPasswordState.password,
                    confirmPasswordState::onPasswordChange,
                    isError = confirmError.value,
                    label = stringResource(2132087010)
                )
                PelneTroVerticalSpacer16()

                // Padded by spacing8 on every side, so it sits slightly inset from the fields
                // above it.
                PelneTroParagraphSmallText(
                    Modifier.padding(MainTheme.dimens.spacing8),
                    stringResource(R.string.com_brabefen_luna_password_criteria)
                )

            }

            // The dock is pinned only to the parent bottom. SubmitButtonContent is built again on
            // each composition with the same mutable error flags the fields read, so any flag it
            // sets shows on the inputs.
            PelneTroButtonDock(
                modifier = Modifier.constrainAs(footer) {
                    bottom.linkTo(parent.bottom)
                },
                content = {
                    SubmitButtonContent(
                        isSubmitEnabled = isSubmitEnabled,
                        onSubmit = onSubmit,
                        resetState = resetState,
                        focusManager = focusManager,
                        passwordState = passwordState,
                        bannerState = bannerState,
                        submitLabel = submitLabel,
                        backAction = backAction,
                        backLabel = backLabel,
                        confirmPasswordState = confirmPasswordState,
                        passwordError = passwordError,
                        confirmError = confirmError
                    ).SubmitContent()
                },
            )
        }

        // The alert stays on screen as long as showCommonError is true. Back press and outside
        // taps are disabled, so onDismiss is the only way out.
        if (uiState.showCommonError) {
            PelneTroAlert(
                title = stringResource(2132082997),
                message = stringResource(2132087511),
                confirmButtonText = stringResource(2132082994),
                onConfirmClick = onDismiss,
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        }

        // Visibility depends on dialogState, the flag that HandleBackReference sets to true on
        // back. Dismiss sets it back to false, and remember keeps the same dismiss lambda across
        // recompositions. Confirm hands control to onConfirm.
        if (isConfirmDialogVisible(dialogState)) {
            PelneTroAlert(
                title = stringResource(2132083002),
                message = stringResource(2132087512),
                dismissButtonText = stringResource(2132083656),
                confirmButtonText = stringResource(2132083002),
                onDismissClick = remember { { dialogState.value = false } },
                onConfirmClick = onConfirm,
                dismissOnBackPress = false,
                dismissOnClickOutside = false
            )
        }


    }
}
