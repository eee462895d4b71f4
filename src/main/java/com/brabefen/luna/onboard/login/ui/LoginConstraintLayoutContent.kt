/*
 * Lays out a phone-and-password login form inside a ConstraintLayout scope supplied by the caller.
 * The form has an upper column pinned to the parent's top and a lower column pushed down by
 * bottomSectionOffset. The field change handlers of PhoneState and SinglePasswordState are wired
 * straight into the inputs, and the dock's primary content receives that same state together with
 * the focus manager, banner state and title. isChinaApp decides whether a privacy checkbox row is
 * shown. The WeChat logo's click goes through PrivacyCheckedClickAction, which proceeds only once
 * that checkbox is checked and otherwise sets privacyChecked to true.
 */
package com.brabefen.luna.onboard.login.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension

import com.brabefen.luna.R
import com.brabefen.luna.onboard.common.PhoneState
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.common.ui.PrivacyMessageRow
import com.brabefen.luna.onboard.login.vm.LoginScreenUIState
import com.brabefen.luna.ui.common.BannerState
import com.brabefen.luna.utils.isChinaApp
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLogo
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroSelectorInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroVerticalSpacer32
import com.pelnetro.design.composables.PelneTroVerticalSpacer40
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.theme.Logos
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.CoroutineScope

/**
 * The body runs inside with(scope), so constrainAs and createRefs resolve against the caller's
 * ConstraintLayoutScope, and the function returns Unit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("ComplexMethod")
@Composable
internal fun LoginConstraintLayoutContent(
    scope: ConstraintLayoutScope,
    bottomSectionOffset: Dp,
    tooltipLayoutAnchor: (String, String, String) -> Unit,
    onFocusedFieldChange: (FocusState) -> Unit,
    uiState: LoginScreenUIState,
    phoneState: PhoneState,
    passwordState: SinglePasswordState,
    keyboardController: FocusManager,
    onPrivacyCheckChanged: (CheckboxState) -> Unit,
    onAction: () -> Unit,
    bannerState: BannerState,
    title: String,
    sheetState: SheetState,
    coroutineScope: CoroutineScope,
    longPressEnabled: MutableState<Boolean>,
    sheetVisible: MutableState<Boolean>,
    privacyChecked: MutableState<Boolean>,
    onWechatClick: () -> Unit,
    onGoogleClick: () -> Unit
) = with(scope) {
    // Both references are linked only to the parent, never to each other, so the lower column's
    // position does not follow the upper column's height. If the upper content is taller than
    // bottomSectionOffset, the two columns overlap.
    val (split, bottom) = createRefs()

    Column(
        modifier = Modifier.constrainAs(split) {
            top.linkTo(parent.top)
            start.linkTo(parent.start)
            height = Dimension.wrapContent
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier.padding(
                start = MainTheme.dimens.spacing16,
                end = MainTheme.dimens.spacing16,
                top = MainTheme.dimens.spacing28
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The dial code comes from the country whose code equals phoneState.regionCode. When
            // countryList is null or has no matching entry, the selector shows an empty string.
            // The caller's onAction is passed as onSelectorQuery, while the field's own onAction
            // clears the number. isError is fixed at false.
            PelneTroSelectorInputField(
                modifier = Modifier.onFocusChanged { onFocusedFieldChange(it) },
                value = phoneState.phoneNumber,
                onValueChange = phoneState::onPhoneNumberChange,
                selectorValue = uiState.countryList?.firstOrNull { it.code == phoneState.regionCode }?.dialCode
                    ?: "",
                hint = uiState.phoneNumberHint,
                isError = false,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                isSingleLine = true,
                onSelectorQuery = onAction,
                onAction = { phoneState.onPhoneNumberChange("") }
            )

            PelneTroVerticalSpacer16()

            // Unlike the phone field, this field has no onFocusChanged modifier, so
            // onFocusedFieldChange reports focus changes of the phone field only.
            PelneTroPasswordInputField(
                value = passwordState.password,
                onValueChange = passwordState::onPasswordChange,
                label = stringResource(R.string.common_password_hint),
                keyboardOptions = KeyboardOptions.Default.copy(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Password
                )
            )

            // Privacy terms: only show in China region
            if (isChinaApp()) {
                // In China builds the 24 spacer plus the privacy row sit above the dock. Otherwise
                // a single 40 spacer takes their place.
                PelneTroVerticalSpacer24()

                PrivacyMessageRow(
                    privacyCheckState = uiState.privacyCheckState,
                    privacyMessage = uiState.privacyMessage,
                    onCheckStateChange = onPrivacyCheckChanged
                )
            } else {
                PelneTroVerticalSpacer40()
            }
        }

        // The secondary content only gets the sheet state, coroutine scope and sheetVisible, so it
        // works with the bottom sheet rather than with the typed credentials.
        PelneTroDoubleButtonDock(
            primaryButtonContent = {
                DockPrimaryButtonContent(
                    phoneState = phoneState,
                    passwordState = passwordState,
                    uiState = uiState,
                    keyboardController = keyboardController,
                    onShowUiMessage = tooltipLayoutAnchor,
                    bannerState = bannerState,
                    title = title,
                )
            },
            secondaryButtonContent = {
                DockSecondaryButtonContent(
                    sheetState = sheetState,
                    coroutineScope = coroutineScope,
                    sheetVisible = sheetVisible
                )
            },
        )

        // remember has no keys, so the lambda built in the first composition is kept and always
        // writes to the longPressEnabled instance passed at that time.
        TransparentLongPressButton(onLongClick = remember { { longPressEnabled.value = true } })
    }

    Column(
        modifier = Modifier.constrainAs(bottom) {
            start.linkTo(parent.start)
            // Linking to the parent's top with a margin, rather than to split's bottom, makes
            // bottomSectionOffset the only control over the lower section's vertical position.
            top.linkTo(parent.top, margin = bottomSectionOffset)
            end.linkTo(parent.end)
            height = Dimension.wrapContent
            // fillToConstraints stretches the column between the parent's start and end, so
            // CenterHorizontally centres the label and the logo row across the full width.
            width = Dimension.fillToConstraints
        },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PelneTroVerticalSpacer32()

        // Social login label: show when at least one provider is visible
        if (uiState.showWechatLogo && uiState.isWechatInstalled || uiState.showGoogleLogo) {
            PelneTroLabelMediumText(
                text = stringResource(R.string.common_or_continue_with),
                color = MainTheme.colors.contentSecondary,
            )
        }

        PelneTroVerticalSpacer16()

        Row(
            horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing32),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (uiState.showWechatLogo && uiState.isWechatInstalled) {
                PelneTroLogo(
                    modifier = Modifier
                        .size(MainTheme.dimens.spacing32)
                        .clickable(
                            onClick = remember(uiState, onWechatClick) {
                                // Keyed on uiState and onWechatClick, the action is rebuilt
                                // whenever a new uiState arrives, so it reads the current
                                // privacyCheckState. In a China build with the box unchecked, a
                                // tap sets privacyChecked.value to true instead of calling
                                // onWechatClick. Outside China the tap always proceeds.
                                PrivacyCheckedClickAction(
                                    uiState = uiState,
                                    onProceed = onWechatClick,
                                    privacyChecked = privacyChecked
                                )
                            }
                        ),
                    logo = Logos.WX_LOGO,
                )
            }
            if (uiState.showGoogleLogo) {
                // This click calls onGoogleClick directly with no privacy check, even in China
                // builds.
                PelneTroLogo(
                    modifier = Modifier
                        .size(MainTheme.dimens.spacing32)
                        .clickable(
                            onClick = { onGoogleClick() }
                        ),
                    logo = Logos.GOOGLE_LOGO,
                )
            }
        }

        // A trailing 16 spacer leaves room below the logo row before the column ends.
        PelneTroVerticalSpacer16()
    }
}
