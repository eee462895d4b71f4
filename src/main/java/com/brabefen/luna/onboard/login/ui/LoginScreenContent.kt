/*
 * Renders the login screen as one constraint layout holding the logo, title, phone and password
 * inputs, terms text, reset link, login button, remember checkbox and forgot-password link. On top
 * of that layout it draws conditional alerts, a region picker, a loading spinner, a debug-key
 * dialog and a forgot-password bottom sheet. All data and callbacks come in through the
 * constructor, so the class keeps no state of its own. The MutableState flags for the sheet, the
 * debug dialog and the reset alert belong to the caller and are flipped here. Every change of
 * viewState is passed to handleLoginViewState inside a LaunchedEffect.
 */
package com.brabefen.luna.onboard.login.ui

import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.login.vm.LoginScreenUIState
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.utils.getDebugModeKey
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal
import com.pelnetro.design.composables.alerts.PelneTroAlert
import com.pelnetro.design.composables.selectionPopup.PelneTroSelectionRegionPopup
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope

/**
 * Used as a function object: the caller builds it with the current state and callbacks, then
 * invokes it from inside a composable with the scaffold padding.
 */
class LoginScreenContent(
    private val uiState: LoginScreenUIState,
    private val onEvent: (Boolean, String?) -> Unit,
    private val onBiometricLoginSuccess: () -> Unit,
    private val onBiometricDismiss: () -> Unit,
    private val phoneState: PhoneState,
    private val isLoading: Boolean,
    private val loadingMessage: String,
    private val onNavigateToQuestionnaireOrSignUp: () -> Unit,
    private val onLoginSuccess: () -> Unit,
    private val context: Context,
    private val onNavigateToUpdateScreen: () -> Unit,
    private val viewState: LoginScreenUIState.ViewState,
    private val onForgetPasswordClicked: () -> Unit,
    private val onRetrievePublicKey: (phone: String, password: String, dialCode: String) -> Unit,
    private val onLoginWithPassword: (
        userId: String, passwordState: String, isBiometricEnabled: Boolean,
        isRememberForBiometric: Boolean
    ) -> Unit,
    private val alertState: BannerState,
    private val pwdResetEmail: String,
    private val pwdResetPhoneCountryCode: String,
    private val onPwdResetContactClicked: () -> Unit,
    private val onRedirectFqaReset: (String) -> Unit,
    private val sheetState: SheetState,
    private val sheetMaxHeight: Float,
    private val onValidationChanged: (Boolean) -> Unit,
    private val onRecoverClicked: () -> Unit,
    private val passwordState: SinglePasswordState,
    private val onLoginRememberPasswordSelected: (CheckboxState) -> Unit,
    private val focusManager: FocusManager,
    private val onLoginButtonClick: (phone: String, password: String, regionCode: String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val showBottomSheet: MutableState<Boolean>,
    private val shouldShowDebugKeyDialog: MutableState<Boolean>,
    private val onLogoClicked: () -> Unit,
    private val showDialog: () -> Unit,
    private val showAlert: MutableState<Boolean>,
    private val onResetAlertShown: () -> Unit,
    private val onDialogDismissed: () -> Unit,
    private val onResetClicked: () -> Unit,
) {
    // The opt-in is required because ModalBottomSheet and SheetState are experimental Material3
    // APIs.
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(it: PaddingValues) {
        ConstraintLayout(modifier = Modifier.fillMaxSize()) {
            // These references exist only to link children to each other inside the
            // ConstraintLayout, and each one is passed to the child composable that positions
            // itself with it.
            val (
                logo,
                title,
                devAppName,
                spaceBelowTitle,
                phoneEmailInput,
                spaceBelow,
                spaceBelow1,
                privacyTermsTextField,
                loginButton,
                loginRememberPasswordTextField,
                forgotPassword,
                spaceBelow2,
                reset
            ) = createRefs()

            // The region code and the typed number are joined only when both exist, and otherwise
            // the result is an empty string. For example, region "R" with input "5551234" gives
            // "R5551234", and an empty input gives "".
            val fullPhoneNumberString = when {
                phoneState.hasRegionCode && phoneState.phoneInputText.isNotEmpty() -> {
                    phoneState.regionCode + phoneState.phoneInputText
                }

                else -> null
            } ?: ""

            // This element has no constraints, so the ConstraintLayout places it at the parent's
            // top-start corner.
            ResponsiveComponentsHelper.EmptyMax(sheetMaxHeight)

            // The logo is pinned to the top and centred horizontally, and the title below is
            // chained to the logo's bottom.
            LoginScreenLogo(logo, Modifier.constrainAs(logo) {
                top.linkTo(parent.top)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
            })

            LoginScreenTitle(title, Modifier.constrainAs(title) {
                top.linkTo(logo.bottom)
                start.linkTo(parent.start)
                end.linkTo(parent.end)
            })

            // In the dev environment the spacer hangs below the environment title; otherwise it
            // hangs below the main title, so the phone input keeps the same gap under whichever
            // element is last.
            if (uiState.isLpDevEnv) {
                LoginScreenEnvTitle(devAppName, Modifier.constrainAs(devAppName) {
                    top.linkTo(title.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                }, {
                    // Tapping the environment title calls onLogoClicked first and then showDialog.
                    onLogoClicked()
                    showDialog()
                })

                ResponsiveComponentsHelper.EmptyMediumUpper(Modifier.constrainAs(spaceBelowTitle) {
                    top.linkTo(devAppName.bottom)
                    start.linkTo(parent.start)
                })
            } else {
                ResponsiveComponentsHelper.EmptyMediumUpper(Modifier.constrainAs(spaceBelowTitle) {
                    top.linkTo(title.bottom)
                    start.linkTo(parent.start)
                })
            }

            // The keyboard Done action here sends the same phone string, password and region code
            // as the login button, so a user can submit without tapping the button.
            LoginScreenPhoneEmailInputTextField(
                uiState = uiState,
                phoneEmailInputRef = phoneEmailInput,
                spaceBelow1Ref = spaceBelow1,
                phoneState = phoneState,
                constrainScope = {
                    top.linkTo(spaceBelowTitle.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                },
                onClick = {
                    focusManager.clearFocus()
                },
                focusManager = focusManager,
                onDone = {
                    onLoginButtonClick(
                        fullPhoneNumberString,
                        passwordState.input.text,
                        phoneState.regionCode
                    )
                },
            )

            // This spacer's reference is also handed to the password field as spaceBelowRef.
            ResponsiveComponentsHelper.EmptyMediumLower(spaceBelow)

            // The password field is constrained under the phone input, and its Done action repeats
            // the login submission.
            LoginScreenMatchParentPasswordField(
                uiState = uiState,
                spaceBelowRef = spaceBelow,
                passwordState = passwordState,
                constrainScope = {
                    top.linkTo(phoneEmailInput.bottom)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                },
                onDone = {
                    onLoginButtonClick(
                        fullPhoneNumberString,
                        passwordState.input.text,
                        phoneState.regionCode
                    )
                },
            )

            // The terms text reports acceptance through onValidationChanged and is placed relative
            // to spaceBelow1.
            LoginScreenPrivacyTermsText(
                uiState = uiState,
                onValidationChanged = onValidationChanged,
                privacyTermsTextFieldRef = privacyTermsTextField,
                constraintLayoutScope = this@ConstraintLayout,
                modifier = Modifier.padding(0.dp),
                spaceRef = spaceBelow1,
                textStyle = MainTheme.typography.body3Regular,
            )

            // Requesting the reset alert only sets showAlert to true, and that flag shows the
            // alert drawn further down.
            LoginScreenPasswordReset(
                uiState = uiState,
                alertState = alertState,
                pwdResetEmail = pwdResetEmail,
                onRecoverClicked = onRecoverClicked,
                onShowResetAlert = { showAlert.value = true },
                passwordResetRef = reset,
                constraintLayoutScope = this@ConstraintLayout
            )

            // The button's look and enablement come from three separate values: validationState,
            // isLoginValid and isPasswordValid. Its click sends the same three arguments as the
            // two Done actions, so a change to one submission path should be made to all three.
            LoginScreenLoginButton(
                validationState = uiState.validationState,
                isLoginValid = uiState.isLoginValid,
                isPasswordValid = uiState.isPasswordValid,
                onLoginClick = {
                    onLoginButtonClick(
                        fullPhoneNumberString,
                        passwordState.input.text,
                        phoneState.regionCode
                    )
                },
                loginButtonRef = loginButton,
                privacyTermsText = spaceBelow1,
                constraintLayoutScope = this@ConstraintLayout
            )

            LoginScreenPasswordRememberedCheckBox(
                onLoginRememberPasswordChecked = onLoginRememberPasswordSelected,
                loginRememberPasswordTextFieldRef = loginRememberPasswordTextField,
                constraintLayoutScope = this@ConstraintLayout,
                passwordState = passwordState,
                modifier = Modifier
            )

            // The forgot-password link opens the bottom sheet through showBottomSheet. The
            // constructor's onForgetPasswordClicked is not called here; it is passed to
            // handleLoginViewState instead.
            LoginScrenForgetPassword(
                onForgetPasswordClicked = {
                    showBottomSheet.value = true
                },
                forgetForgetPasswordRef = forgotPassword,
                constraintLayoutScope = this@ConstraintLayout,
                modifier = Modifier
            )

            ResponsiveComponentsHelper.EmptyMediumLower(spaceBelow2)

            // The trigger gets the caller-owned dialog flag together with the sheet state and
            // scope, so it can change shared state outside this layout.
            LoginScreenDebugKeyTrigger(
                shouldShowDebugKeyDialog = shouldShowDebugKeyDialog,
                sheetState = sheetState,
                coroutineScope = coroutineScope,
            )
        }

        // onEvent(false, null) runs during composition, so it fires on every recomposition while
        // this flag is set. Confirming the alert calls onBiometricLoginSuccess.
        if (uiState.isShowFrequentOperation) {
            onEvent(false, null)
            PelneTroAlert(
                title = stringResource(2132085644),
                message = stringResource(2132085648).replace("\n", " "),
                confirmButtonText = stringResource(2132082994),
                onConfirm = onBiometricLoginSuccess,
            )
        }

        // The chosen dial code is mapped back to a country code by taking the first entry in
        // countryList with that dial code. If the list is null or no entry matches,
        // updateRegionCode receives "". Selecting a region and dismissing the popup both call
        // onBiometricDismiss.
        if (uiState.showCountryCodeAlerts) {
            PelneTroSelectionRegionPopup(
                title = stringResource(2132086964),
                searchHint = stringResource(2132087572),
                regionCodes = uiState.regionCodePairList,
                onRegionSelected = { _, selectedCode ->
                    onBiometricDismiss()
                    val regionCode = uiState.countryList
                        ?.firstOrNull { country -> country.dialCode == selectedCode }
                        ?.code
                    phoneState.updateRegionCode(regionCode ?: "")
                },
                onDismiss = onBiometricDismiss,
                content = {
                    LoginScreenRegionPopupFooter(uiState, onResetAlertShown)
                },
            )
        }

        // The spinner is drawn after the layout, so it covers the form while isLoading is true.
        if (isLoading) {
            PelneTroProgressSpinnerModal(loadingMessage)
        }

        // Back presses and outside taps are both disabled, so the only way out is confirming,
        // which calls onNavigateToQuestionnaireOrSignUp.
        if (uiState.isShowAttemptsReachLimit) {
            onEvent(false, null)
            PelneTroAlert(
                title = stringResource(2132085644),
                message = stringResource(2132085645).replace("\n", " "),
                confirmButtonText = stringResource(2132082994),
                onConfirm = onNavigateToQuestionnaireOrSignUp,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            )
        }

        // This alert cannot be dismissed either, and its confirm button calls onLoginSuccess.
        if (uiState.showCommonError) {
            onEvent(false, null)
            PelneTroAlert(
                title = stringResource(2132082997),
                message = stringResource(2132087511),
                confirmButtonText = stringResource(2132082994),
                onConfirm = onLoginSuccess,
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            )
        }

        // This is the reset alert opened from the password reset link, and only its confirm button
        // clears the flag again.
        if (showAlert.value) {
            PelneTroAlert(
                title = stringResource(2132086037),
                message = stringResource(2132086475),
                confirmButtonText = stringResource(2132082994),
                onConfirm = { showAlert.value = false },
            )
        }

        if (shouldShowDebugKeyDialog.value) {
            // The expected key is read through getDebugModeKey(context) each time a key is
            // submitted, not when the dialog opens.
            ShowDebugKeyInputDialog(
                title = stringResource(2132087040),
                confirmButtonText = stringResource(2132082994),
                onSubmitKey = { password ->
                    // Only a matching debug key opens the update screen; the dialog closes either way.
                    if (password == getDebugModeKey(context)) {
                        onNavigateToUpdateScreen()
                    }
                    shouldShowDebugKeyDialog.value = false
                },
            )
        }

        // The effect restarts only when viewState changes by equality, so recompositions with an
        // equal viewState do not run the handler again.
        LaunchedEffect(viewState) {
            handleLoginViewState(
                viewState,
                onEvent,
                context,
                onForgetPasswordClicked,
                onRetrievePublicKey,
                onLoginWithPassword,
                alertState,
                pwdResetEmail,
                pwdResetPhoneCountryCode,
                onPwdResetContactClicked,
                onRedirectFqaReset
            )
        }

        // The drag handle is removed and the window insets are set to zero, so the sheet content
        // controls its own edges. The content also gets showBottomSheet, which lets it close the
        // sheet, and the system dismiss request clears the flag as well.
        if (showBottomSheet.value) {
            ModalBottomSheet(containerColor = MainTheme.colors.backgroundPrimary,
                onDismissRequest = {
                    showBottomSheet.value = false
                }, sheetState = sheetState,
                dragHandle = null,
                contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
                content = {
                    LoginScreenModalSheetContent(
                        sheetState,
                        coroutineScope,
                        onDialogDismissed,
                        onResetClicked,
                        showBottomSheet,
                    )
                })
        }

    }

}
