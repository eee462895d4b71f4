/*
 * Lays out the login screen inside a supplied ConstraintLayout scope. Each invocation records a
 * layout pass and composition source, resets the scope and creates two refs. The upper block holds
 * the phone and password inputs, a privacy row or spacer, a two-button dock and a transparent
 * long-press button. The lower block holds optional third-party login logos and sits at a fixed
 * top margin. Input changes and clicks go to handler objects built from the constructor's states
 * and callbacks, and a SideEffect passes the scope, both focus states and the channel to
 * LoginConstraintSideEffect after each composition.
 */
package com.brabefen.luna.onboard.login.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension

import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.common.ui.PrivacyMessageRow
import com.brabefen.luna.onboard.login.vm.LoginScreenUIState
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.utils.isChinaApp
import com.pelnetro.design.R as DesignRes
import com.pelnetro.design.composables.PelneTroLogo
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroSelectorInputField
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroVerticalSpacer32
import com.pelnetro.design.composables.PelneTroVerticalSpacer40
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.Logos
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel

/**
 * Login Screen Constraint Content
 */
class LoginConstraintContent(
    private val layoutPass: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Int>,
    private val phoneFocusState: MutableState<Boolean>,
    private val passwordFocusState: MutableState<Boolean>,
    private val topMargin: Float,
    private val onPhoneFocusChanged: (FocusState) -> Unit,
    private val phoneState: PhoneState,
    private val uiState: LoginScreenUIState,
    private val onCountryClick: () -> Unit,
    private val passwordState: SinglePasswordState,
    private val onPrivacyCheckedChange: (Boolean) -> Unit,
    private val focusManager: FocusManager,
    private val primaryButtonContent: (String, String, Boolean) -> Unit,
    private val bannerState: BannerState,
    private val title: String,
    private val sheetState: SheetState,
    private val coroutineScope: CoroutineScope,
    private val sheetShown: MutableState<Boolean>,
    private val longPressState: MutableState<Boolean>,
    private val onWechatClick: () -> Unit,
    private val onGoogleClick: () -> Unit,
    private val privacyChecked: MutableState<Boolean>,
) {
    /**
     * Declared as an operator so a built instance is called like a composable function; it must
     * run inside a composition, and all layout goes through the scope given to the constructor.
     */
    @Composable
    operator fun invoke() {
        with(scope) {
            // Writes the shared layoutPass state at the start of every composition, before any
            // constraint is declared in this pass.
            layoutPass.value = Unit
            // The source is switched to Content only while it is still Unknown, so a value set
            // elsewhere is left unchanged.
            if (compositionSource.value == CompositionSource.Unknown) {
                compositionSource.value = CompositionSource.Content
            }
            // Clears the refs and constraints from the previous pass, so createRefs below yields
            // exactly the two refs this pass uses and earlier declarations do not pile up across
            // recompositions.
            scope.reset()
            // ref
            val (topPart, buttonsPart) = scope.createRefs()
            // content
            Column(
                modifier = Modifier.constrainAs(topPart) {
                    // The upper block is pinned to the parent's top, start and end; no width is
                    // set, so it keeps its own measured width.
                    top.linkTo(parent.top)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the inputs get the 16 horizontal and 28 top padding; the button dock and
                // long-press button below sit outside it.
                Column(
                    modifier = Modifier.padding(
                        start = MainTheme.dimens.spacing16,
                        end = MainTheme.dimens.spacing16,
                        top = MainTheme.dimens.spacing28,
                    ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // phone number input
                    val countryCode = uiState.countryList?.firstOrNull {
                        // Takes the dial code of the first country whose code equals the phone
                        // state's region; if the list is null or no entry matches, the field shows
                        // an empty string.
                        it.code == phoneState.regionCode
                    }?.dialCode ?: ""
                    // Focus changes on this field go to onPhoneFocusChanged, and edits go through
                    // PhoneNumberChangeHandler, which is built over the same phoneState.
                    PelneTroSelectorInputField(
                        modifier = Modifier.onFocusChanged(
                            onFocusChanged = onPhoneFocusChanged,
                        ),
                        text = countryCode,
                        value = phoneState.phoneNumber,
                        onValueChange = PhoneNumberChangeHandler(phoneState),
                        onSelectorQuery = onCountryClick,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        hint = uiState.phoneNumberHint,
                    )
                    // password input
                    PelneTroVerticalSpacer16()
                    // Copies the default options with autocorrect turned off and the password
                    // keyboard type.
                    val autoCorrectDefaultKeyboardOptions = KeyboardOptions.Default.copy(
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Password,
                    )
                    // The password field is given the options built just above, and edits go
                    // through PasswordChangeHandler over passwordState.
                    PelneTroPasswordInputField(
                        value = passwordState.password,
                        onValueChange = PasswordChangeHandler(passwordState),
                        label = stringResource(id = DesignRes.string.input_hint_smart_res_password),
                        keyboardOptions = autoCorrectDefaultKeyboardOptions,
                    )
                    // Only when isChinaApp() is true do the privacy message and its checkbox
                    // appear, after a 24 spacer; otherwise a 40 spacer takes their place.
                    if (isChinaApp()) {
                        PelneTroVerticalSpacer24()
                        PrivacyMessageRow(
                            privacyCheckState = uiState.privacyCheckState,
                            privacyMessage = uiState.privacyMessage,
                            onPrivacyClick = onPrivacyCheckedChange,
                        )
                    } else {
                        PelneTroVerticalSpacer40()
                    }
                }

                // dual action buttons
                PelneTroDoubleButtonDock(
                    primaryButtonContent = DockPrimaryButtonContent(
                        phoneState = phoneState,
                        passwordState = passwordState,
                        uiState = uiState,
                        focusManager = focusManager,
                        primaryButtonContent = primaryButtonContent,
                        bannerState = bannerState,
                        title = title
                    ),
                    secondaryButtonContent = DockSecondaryButtonContent(
                        sheetState = sheetState,
                        coroutineScope = coroutineScope,
                        sheetShown = sheetShown,
                    ),
                )

                // long press content
                TransparentLongPressButton(
                    longPressState = LongPressHandler(longPressState),
                )
            }

            // bottom content
            Column(
                modifier = Modifier.constrainAs(buttonsPart) {
                    // The lower block's position comes only from topMargin measured from the
                    // parent top, not from the upper block's height.
                    top.linkTo(parent.top, margin = topMargin.dp)
                    start.linkTo(parent.start)
                    end.linkTo(parent.end)
                    // Stretches the lower block to the full width between the parent's start and
                    // end.
                    width = Dimension.fillToConstraints
                },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // check wechat and google third party login
                PelneTroVerticalSpacer32()
                // WeChat is offered only when the UI state both asks for its logo and reports the
                // app installed.
                val isWechatSupported = uiState.showWechatLogo && uiState.isWechatInstalled
                // The separator label appears if at least one logo will be drawn. Example:
                // showWechatLogo true but not installed, and showGoogleLogo false, gives false, so
                // neither the label nor any logo is drawn.
                val shouldShowSeperated = isWechatSupported || uiState.showGoogleLogo
                if (shouldShowSeperated) {
                    PelneTroLabelMediumText(
                        text = stringResource(DesignRes.string.separator_text_smart_res_log_in),
                        color = MainTheme.colors.contentSecondary,
                    )
                }

                // This spacer and the one at the end stay even when the row holds no logos.
                PelneTroVerticalSpacer16()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing32),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (isWechatSupported) {
                        // A WeChat tap goes through PrivacyCheckedClickAction, which receives
                        // uiState, the WeChat callback and the privacyChecked state.
                        PelneTroLogo(
                            modifier = Modifier
                                .size(MainTheme.dimens.spacing32)
                                .clickable(
                                    onClick = PrivacyCheckedClickAction(
                                        uiState = uiState,
                                        onWechatClick = onWechatClick,
                                        privacyChecked = privacyChecked,
                                    ),
                                ),
                            type = Logos.WX_LOGO,
                        )
                    }
                    // A Google tap calls onGoogleClick directly, without going through the privacy
                    // click action.
                    if (uiState.showGoogleLogo) {
                        PelneTroLogo(
                            modifier = Modifier
                                .size(MainTheme.dimens.spacing32)
                                .clickable {
                                    onGoogleClick()
                                },
                            type = Logos.GOOGLE_LOGO,
                        )
                    }
                }
                PelneTroVerticalSpacer16()
            }

            // SideEffect runs its effect after every composition that succeeds, so
            // LoginConstraintSideEffect receives the scope, focus states and channel only after
            // this pass's layout has been declared.
            SideEffect (
                    effect = LoginConstraintSideEffect(
                            scope = scope,
                            phoneFocusState = phoneFocusState,
                            passwordFocusState = passwordFocusState,
                            channel = channel,
                    )
            )
        }
    }
}
