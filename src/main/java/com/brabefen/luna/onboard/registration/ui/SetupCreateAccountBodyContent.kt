/*
 * Builds the scrollable create-account form with ConstraintLayout: a title, email, password and
 * phone fields, an info message, a Continue button, an optional WeChat button and a terms and
 * privacy checkbox row. The class is itself a composable function type, so invoking it with
 * padding composes the whole form. Every value shown is read from uiState, and every user action
 * is passed straight to one of the constructor callbacks, so the class holds no form state of its
 * own. The inputs and the WeChat button are disabled while processingState is LOADING. After the
 * layout, a LaunchedEffect keyed on viewState hands the current view state and five of the
 * callbacks to ViewStateEffectHandler.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension

import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountUiState
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountViewState
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.theme.MainTheme

/**
 * Scrollable UI content for the main SetupCreateAccountUI body.
 */
internal class SetupCreateAccountBodyContent(
    private val viewState: SetupCreateAccountViewState,
    private val onBackClick: () -> Unit,
    private val onCredentialsChanged: (String, String, String) -> Unit,
    private val onVerifyCredentials: (String?, String?, Boolean, Boolean) -> Unit,
    private val onAlertDismissed: () -> Unit,
    private val onEmailChanged: (String) -> Unit,
    private val verticalSpacing: Float,
    private val horizontalSpacing: Float,
    private val focusRequester: FocusRequester,
    private val onEmailFocusChanged: (Boolean) -> Unit,
    private val uiState: SetupCreateAccountUiState,
    private val onPasswordChanged: (String) -> Unit,
    private val onRegionClick: () -> Unit,
    private val onRegionCodeClick: () -> Unit,
    private val onPasswordFocusChanged: (Boolean) -> Unit,
    private val onPhoneChanged: (String) -> Unit,
    private val focusManager: FocusManager,
    private val onNextClick: () -> Unit,
    private val onPhoneFocusChanged: (String) -> Unit,
    private val isWechatEnabled: Boolean,
    private val onPrivacyChecked: (CheckboxState) -> Unit,
    private val onTermsChecked: (CheckboxState) -> Unit,
    private val isContinueEnabled: () -> Boolean,
    private val onWeChatClick: () -> Unit,
    private val onLoginClick: () -> Unit,
    private val onHelpClick: () -> Unit
) : @Composable (PaddingValues) -> Unit {

    @Composable
    override fun invoke(padding: PaddingValues) {
        ScrollableConstraintContent(padding)
    }

    /**
     * Each child of the ConstraintLayout is placed only by the links in its constrainAs block, not
     * by the order it is written in, so the top spacer declared near the end still sits at the
     * top.
     */
    @Composable
    private fun ScrollableConstraintContent(padding: PaddingValues) {
        // Modifier order matters here: padding comes before verticalScroll, so the horizontal
        // inset stays fixed while the content inside it scrolls vertically.
        ConstraintLayout(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = MainTheme.dimens.spacing16)
                .verticalScroll(rememberScrollState())
        ) {
            // Read once here, constraint blocks are not composable
            val spacing16 = MainTheme.dimens.spacing16

            // References to Composables
            val (tNC, emailC, spacerC, passwordC, spacerC2, phoneC, spacerC3, nextButton,
                splitTextReference, wechatButton, topSpacerReference,
                bottomSpacerReference) = createRefs()

            // tca is the optional message and secondSpace is the filler spacer; privacy is used
            // only in the chain below.
            val (tca, privacy, secondSpace) = createRefs()

            // Puts the title, the optional message and privacy into one horizontal chain, which
            // governs their horizontal placement; their vertical placement comes only from the top
            // links below.
            createHorizontalChain(tNC, tca, privacy)

//            NEW ACCOUNT TEXT
            PelnetroTextSubtitle(
                modifier = Modifier
                    .constrainAs(tNC) {
                        // The title's bottom padding of spacing16 sets the gap to the email field,
                        // because the email field links to tNC.bottom with no margin.
                        top.linkTo(topSpacerReference.bottom)
                    }
                    .padding(bottom = MainTheme.dimens.spacing16),
                text = stringResource(id = R.string.new_account_key),
                lineHeight = 20.sp,
                letterSpacing = (-0.001).em,
            )

//            EMAIL TEXT FIELD
            SetupTextFieldWrapper(
                modifier = Modifier
                    .constrainAs(emailC) {
                        // The email field spans the parent width minus horizontalSpacing dp on
                        // each side, and the password and phone fields copy its start and end, so
                        // changing these margins moves all three. Its focus changes are reported
                        // to onEmailFocusChanged as a Boolean, and focusRequester lets the caller
                        // move focus into it.
                        top.linkTo(tNC.bottom)
                        start.linkTo(parent.start, margin = horizontalSpacing.dp)
                        end.linkTo(parent.end, margin = horizontalSpacing.dp)
                    }
                    .focusRequester(focusRequester)
                    .onFocusChanged { onEmailFocusChanged.invoke(it.isFocused) },
                fieldType = SetupTextFieldType.EMAIL,
                enabled = uiState.processingState != ProcessingState.LOADING,
                text = uiState.emailValue,
                confirmError = uiState.emailError
            ) { onEmailChanged.invoke(it) }

//            FIRST SPACER
            Spacer(
                modifier = Modifier
                    .height(MainTheme.dimens.spacing16)
                    .constrainAs(spacerC) {
                        top.linkTo(emailC.bottom, margin = verticalSpacing.dp)
                    }
            )

//            PASSWORD TEXT FIELD
            SetupTextFieldWrapper(
                modifier = Modifier
                    .constrainAs(passwordC) {
                        // Linked to emailC and not to spacerC, so the spacer's height does not add
                        // to the gap: with verticalSpacing 8f, the password field's top sits 8 dp
                        // below the email field's bottom. Its error text comes from
                        // confirmPasswordError, and validPassword is passed separately.
                        top.linkTo(emailC.bottom, margin = verticalSpacing.dp)
                        start.linkTo(emailC.start)
                        end.linkTo(emailC.end)
                    }
                    .onFocusChanged { onPasswordFocusChanged.invoke(it.isFocused) },
                fieldType = SetupTextFieldType.PASSWORD,
                enabled = uiState.processingState != ProcessingState.LOADING,
                text = uiState.passwordValue,
                confirmError = uiState.confirmPasswordError,
                isPasswordValid = uiState.validPassword
            ) { onPasswordChanged.invoke(it) }

//            SPACER BELOW PASSWORD FIELD
            Spacer(
                modifier = Modifier
                    .height(MainTheme.dimens.spacing16)
                    .constrainAs(spacerC2) {
                        top.linkTo(passwordC.bottom, margin = verticalSpacing.dp)
                    }
            )

//            PHONE FIELD
            SetupCreateAccountPhoneField(
                modifier = Modifier
                    .constrainAs(phoneC) {
                        // The phone field hangs verticalSpacing dp below passwordC and not below
                        // spacerC2. Its error is phoneError when that is non-null and
                        // phoneNumberAvailabilityError otherwise, so at most one of the two is
                        // shown.
                        top.linkTo(passwordC.bottom, margin = verticalSpacing.dp)
                        start.linkTo(emailC.start)
                        end.linkTo(emailC.end)
                    },
                onRegionClick = onRegionClick,
                onRegionCodeClick = onRegionCodeClick,
                onPhoneChanged = onPhoneChanged,
                onPhoneFocusChanged = onPhoneFocusChanged,
                focusManager = focusManager,
                processingState = uiState.processingState,
                regionModel = uiState.selectedRegion,
                phoneCode = uiState.phoneCode,
                phoneValue = uiState.phoneValue,
                confirmError = uiState.phoneError ?: uiState.phoneNumberAvailabilityError,
            )

//            SPACER BELOW PHONE FIELD
            Spacer(
                modifier = Modifier
                    .height(MainTheme.dimens.spacing24)
                    .constrainAs(spacerC3) {
                        // Unlike the two spacers above, this one is an anchor, because the
                        // optional message links to its bottom. The gap below the phone field is
                        // therefore verticalSpacing dp plus spacing24.
                        top.linkTo(phoneC.bottom, margin = verticalSpacing.dp)
                    }
            )

//            OPTIONAL MESSAGE
            SetupOptionalMessage(
                modifier = Modifier
                    .constrainAs(tca) {
                        top.linkTo(spacerC3.bottom)
                        end.linkTo(parent.end)
                        start.linkTo(parent.start, margin = spacing16)
                    },
                message = stringResource(R.string.onboarding_wechat_option_info_message)
            )

//            NEXT BUTTON
            SetupButtonFilled(
                modifier = Modifier
                    .constrainAs(nextButton) {
                        // Continue sits verticalSpacing dp below the message and uses the same
                        // side margins as the email field. Its enabled flag is whatever
                        // isContinueEnabled returns during this composition, so it changes only
                        // when this layout recomposes.
                        top.linkTo(tca.bottom, margin = verticalSpacing.dp)
                        start.linkTo(parent.start, margin = horizontalSpacing.dp)
                        end.linkTo(parent.end, margin = horizontalSpacing.dp)
                    },
                text = stringResource(id = R.string.txtSTContinueButton),
                enabled = isContinueEnabled.invoke(),
                onClick = onNextClick
            )

//            WECHAT BUTTON
            if (isWechatEnabled) SetupButtonOutlined(
                modifier = Modifier
                    .testTag("btDestructiveButton")
                    .constrainAs(wechatButton) {
                        // This button is composed only when isWechatEnabled is true. It sits a
                        // fixed 16 dp below Continue rather than verticalSpacing, and it takes
                        // Continue's start and end.
                        top.linkTo(nextButton.bottom, margin = 16.dp)
                        start.linkTo(nextButton.start)
                        end.linkTo(nextButton.end)
                    },
                text = stringResource(R.string.authentication_txt_authentication_link_account_wechat_button),
                enabled = uiState.processingState != ProcessingState.LOADING,
                leadingIcon = R.drawable.ic_logo_wechat,
                onClick = onWeChatClick
            )

//            TERMS AND PRIVACY CHECKBOX ROW
            SplitCheckboxRow(
                modifier = Modifier
                    .constrainAs(splitTextReference) {
                        // With fillToConstraints, the row stretches to exactly the span between
                        // nextButton's start and end, so it is as wide as the Continue button. It
                        // shows the checkbox states from uiState and sends toggles, login clicks
                        // and help clicks out through the matching callbacks.
                        top.linkTo(wechatButton.bottom, margin = verticalSpacing.dp)
                        width = Dimension.fillToConstraints
                        start.linkTo(nextButton.start)
                        end.linkTo(nextButton.end)
                    },
                isFilterChipSelected = uiState.privacyChecked,
                isTermsChecked = uiState.termsChecked,
                processingState = uiState.processingState,
                onPrivacyChecked = onPrivacyChecked,
                onTermsChecked = onTermsChecked,
                onLoginClick = onLoginClick,
                onHelpClick = onHelpClick
            )

//            FIRST VERTICAL SPACER
            Spacer(modifier = Modifier
                .height(MainTheme.dimens.spacing16)
                .constrainAs(topSpacerReference) {
                    // The top spacer anchors the layout to the parent top. The title hangs
                    // below it, so content starts one spacing16 down.
                    top.linkTo(parent.top)
                })
//            FILLER SPACER
            Spacer(modifier = Modifier
                .constrainAs(secondSpace) {
                    // The filler spacer has no height set; its vertical extent comes only from
                    // these two links.
                    bottom.linkTo(wechatButton.bottom)
                    top.linkTo(bottomSpacerReference.top)
                })
//            BOTTOM VERTICAL SPACER
            Spacer(modifier = Modifier
                .height(MainTheme.dimens.spacing16)
                .constrainAs(bottomSpacerReference) {
                    // The bottom spacer leaves a spacing16 margin plus its own spacing16 height
                    // below the checkbox row.
                    top.linkTo(splitTextReference.bottom, margin = spacing16)
                })
        }

        // The effect starts on the first composition. When a viewState that is not equal to the
        // previous one arrives, it cancels the running block and starts again with the new value,
        // so recompositions with an unchanged viewState do not repeat the handling.
        LaunchedEffect(key1 = viewState) {
            ViewStateEffectHandler(
                viewState = viewState,
                onBackClick = onBackClick,
                onCredentialsChanged = onCredentialsChanged,
                onVerifyCredentials = onVerifyCredentials,
                onAlertDismissed = onAlertDismissed,
                onEmailChanged = onEmailChanged
            )
        }
    }
}
