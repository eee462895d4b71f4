/*
 * Builds the content of a constraint layout for an account-creation form, in two forms: a class
 * that is itself a composable lambda, and a top-level composable function. Both write a recompose
 * trigger, reset the shared ConstraintLayoutScope and create two fresh refs. They place a form
 * column at a top gap below the parent, then a footer column a bottom gap below the form's bottom
 * edge. Field values, error highlights and which blocks appear all come from
 * SetupCreateAccountUiState, and edits and clicks go out through the supplied callbacks. After
 * composing, the class registers a remembered SetupCreateAccountSideEffect, while the function
 * runs onHelpersChanged only when the scope's helpersHashCode changed during the rebuild.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.brabefen.luna.onboard.common.SelectRegionText
import com.brabefen.luna.onboard.registration.vm.CreateAccountBannerState
import com.brabefen.luna.onboard.registration.vm.SetupCreateAccountUiState
import com.brabefen.luna.utils.isChinaApp
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroLogo
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroSelectorInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.theme.Logos
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.channels.Channel
import com.pelnetro.design.R as LibR

class SetupCreateAccountConstraintContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Unit>,
    private val sideEffectState: MutableState<Boolean>,
    private val sideEffectFlag: MutableState<Boolean>,
    private val topSpacing: Dp,
    private val bottomSpacing: Dp,
    private val focusRequester: FocusRequester,
    private val onPhoneFocusChanged: (FocusState) -> Unit,
    private val uiState: SetupCreateAccountUiState,
    private val onRegionPhoneChanged: (String) -> Unit,
    private val onPhoneFieldClick: () -> Unit,
    private val onPhoneFieldDone: () -> Unit,
    private val onPasswordFocusChanged: (FocusState) -> Unit,
    private val onPasswordChanged: (String) -> Unit,
    private val focusManager: FocusManager,
    private val onRegionSelect: () -> Unit,
    private val onEmailChanged: (String) -> Unit,
    private val isCompact: Boolean,
    private val onTermsClick: (String) -> Unit,
    private val onPrivacyClick: (String) -> Unit,
    private val onSocialFirstClick: () -> Unit,
    private val onSocialSecondClick: () -> Unit,
    private val onWeChatClick: () -> Unit,
    private val onGoogleClick: () -> Unit
) : @Composable () -> Unit {
    /**
     * Each call recreates both refs and both columns from the current uiState, so nothing laid out
     * in an earlier pass is kept.
     */
    @Composable
    override fun invoke() {
        // Written on every invocation to mark that the content ran; the value carries no data
        // because it is always Unit.
        recomposeTrigger.value = Unit
        // Moves only from Unknown to Content. A source that is already set to any other value is
        // left as it is, so the first non-Unknown value stays.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }

        with(scope) {
            // Force the scope to reset on recompose.
            reset()

            // Destructured in order, so column1 is the form and column2 is the footer. Because
            // reset ran just before, these refs are new on every pass.
            val (column1, column2) = createRefs()

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.constrainAs(column1) {
                    // This is the form's only constraint: its top sits topSpacing below the
                    // parent's top, and no horizontal link is given.
                    top.linkTo(parent.top, topSpacing)
                }
            ) {
                // The focusRequester lets outside code move focus into the phone field. Only the
                // INVALID_PHONE_NUMBER banner state marks it as an error, and the keyboard is
                // numeric. The selector query goes to onPhoneFieldClick and the keyboard action
                // goes to onPhoneFieldDone.
                PelneTroSelectorInputField(
                    modifier = Modifier.focusRequester(focusRequester).onFocusChanged { onPhoneFocusChanged(it) },
                    selectorValue = uiState.regionCodeValue,
                    value = uiState.phoneNumberValue,
                    onValueChange = onRegionPhoneChanged,
                    hint = uiState.phoneNumberHint,
                    isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_PHONE_NUMBER,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    onSelectorQuery = onPhoneFieldClick,
                    onAction = onPhoneFieldDone
                )
                PelneTroVerticalSpacer16()
                // Every focus change goes to onPasswordFocusChanged. The field shows an error only
                // for the INVALID_PASSWORD banner state.
                PelneTroPasswordInputField(
                    modifier = Modifier.onFocusChanged {
                        onPasswordFocusChanged(it)
                    },
                    value = uiState.passwordValue,
                    onValueChange = onPasswordChanged,
                    label = stringResource(id = 2132087040),
                    isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_PASSWORD,
                )
                // The region picker appears only when isChinaApp is false. Clicking it clears
                // focus before onRegionSelect runs, so any focused field loses focus first.
                if (!isChinaApp) {
                    PelneTroVerticalSpacer16()
                    SelectRegionText(
                        regionName = uiState.regionNameValue,
                        onRegionSelectClick = {
                            focusManager.clearFocus()
                            onRegionSelect()
                        }
                    )
                }
                PelneTroVerticalSpacer16()
                // The placeholder uses one string resource when receiveEmailCheckState is CHECKED
                // and the other for any other state. The error flag follows INVALID_EMAIL only.
                PelneTroInputField(
                    modifier = Modifier,
                    value = uiState.emailValue,
                    onValueChange = onEmailChanged,
                    placeholder = if (uiState.receiveEmailCheckState == CheckboxState.CHECKED) stringResource(id = 2132084623) else stringResource(id = 2132086954),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_EMAIL,
                )
                // In compact mode the footer is left out; a focused password field shows a short notice instead.
                if (uiState.passwordFocused) {
                    // Traced cases: focused and compact gives a 12 spacer plus the small notice;
                    // not focused and compact gives nothing after the email field; when not
                    // compact, FooterTexts appears whether or not the password is focused.
                    if (!isCompact) {
                        FooterTexts(uiState = uiState, onTermsClick = onTermsClick, onPrivacyClick = onPrivacyClick, onSocialFirstClick = onSocialFirstClick, onSocialSecondClick = onSocialSecondClick,)
                    } else {
                        PelneTroVerticalSpacer12()
                        PelneTroParagraphSmallText(
                            modifier = Modifier.padding(MainTheme.dimens.spacing8),
                            text = stringResource(id = 2132086955),
                        )
                    }
                } else {
                    if (!isCompact) {
                        FooterTexts(uiState = uiState, onTermsClick = onTermsClick, onPrivacyClick = onPrivacyClick, onSocialFirstClick = onSocialFirstClick, onSocialSecondClick = onSocialSecondClick)
                    }
                }
            }

            // Its only constraint links its top to column1's bottom with bottomSpacing, so the
            // footer shifts whenever the form grows or shrinks.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.constrainAs(column2) {
                    top.linkTo(column1.bottom, bottomSpacing)
                }
            ) {
                PelneTroVerticalSpacer16()
                // && binds tighter than ||, so showGoogleLogo alone is enough. Example:
                // showWechatLogo true, isWechatInstalled false, showGoogleLogo false gives no
                // caption and an empty Row, but both 16 spacers and the 28 spacer still take
                // space.
                if (uiState.showWechatLogo && uiState.isWechatInstalled || uiState.showGoogleLogo) {
                    PelneTroLabelMediumText(
                        text = stringResource(id = 2132087064),
                        textColor = MainTheme.colors.contentSecondary,
                    )
                }
                PelneTroVerticalSpacer16()
                Row(
                    horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing32),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                ) {
                    // Uses the same test as the first half of the caption condition, so the WeChat
                    // logo and the caption always agree.
                    if (uiState.showWechatLogo && uiState.isWechatInstalled) {
                        PelneTroLogo(
                            modifier = Modifier.size(MainTheme.dimens.spacing32).clickable { onWeChatClick() },
                            logoId = Logos.WX_LOGO
                        )
                    }
                    if (uiState.showGoogleLogo) {
                        PelneTroLogo(
                            modifier = Modifier.size(MainTheme.dimens.spacing32).clickable { onGoogleClick() },
                            logoId = Logos.GOOGLE_LOGO
                        )
                    }
                }
                PelneTroVerticalSpacer28()
            }

            // SideEffect runs after every successful composition. The remember call is keyed only
            // on scope and channel, so the same SetupCreateAccountSideEffect instance is reused
            // until one of those changes. New sideEffectState or sideEffectFlag objects passed
            // later do not replace the instance.
            SideEffect(
                remember(scope, channel) {
                    SetupCreateAccountSideEffect(
                        constraintLayoutScope = scope,
                        state = sideEffectState,
                        boolean = sideEffectFlag,
                        channel = channel
                    )
                }
            )
        }
    }
}

/**
 * Content of a ConstraintLayout, taking all state and callbacks as parameters.
 * Each call rebuilds the refs from scratch in the shared constraintScope.
 */
@Suppress("LongMethod")
@Composable
internal fun setupCreateAccountConstraintContent(
    recomposeTrigger: MutableState<Unit>,
    constraintScope: ConstraintLayoutScope,
    onHelpersChanged: () -> Unit,
    topGap: Dp,
    bottomGap: Dp,
    focusRequester: FocusRequester,
    onPhoneFocusChanged: (FocusState) -> Unit,
    uiState: SetupCreateAccountUiState,
    onPhoneNumberChange: (String) -> Unit,
    onRegionSelectorClick: () -> Unit,
    onPhoneNumberDone: () -> Unit,
    onPasswordFocusChanged: (FocusState) -> Unit,
    onPasswordChange: (String) -> Unit,
    focusManager: FocusManager,
    onSelectRegion: () -> Unit,
    onEmailChange: (String) -> Unit,
    passwordHintOnly: Boolean,
    onRuleValueChange: (String) -> Unit,
    onRuleFocusChanged: (FocusState) -> Unit,
    onRuleDone: () -> Unit,
    onRuleAction: () -> Unit,
    onWeChatClick: () -> Unit,
    onGoogleClick: () -> Unit,
) {
    // Marks the content as recomposed for the constraint layout
    recomposeTrigger.value = Unit

    // Read before reset so that the value from the previous build can be compared with the one
    // left after this rebuild.
    val helpersHashCode = constraintScope.helpersHashCode
    // Called before createRefs, so refs and constraints from the previous pass do not build up.
    constraintScope.reset()
    with(constraintScope) {
        // formRef anchors the input column to the parent, and footerRef anchors the sign-in column
        // to formRef.
        val (
            formRef,
            footerRef
        ) = createRefs()

        Column(
            modifier = Modifier
                .constrainAs(formRef) { top.linkTo(parent.top, topGap) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Same wiring as the class's phone field. The focus requester and focus callback are
            // attached here, only INVALID_PHONE_NUMBER shows an error, the selector query goes to
            // onRegionSelectorClick and the keyboard action goes to onPhoneNumberDone.
            PelneTroSelectorInputField(
                modifier = Modifier
                    .focusRequester(focusRequester)
                    .onFocusChanged { onPhoneFocusChanged(it) },
                selectorValue = uiState.regionCodeValue,
                value = uiState.phoneNumberValue,
                onValueChange = onPhoneNumberChange,
                hint = uiState.phoneNumberHint,
                isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_PHONE_NUMBER,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                onSelectorQuery = onRegionSelectorClick,
                onAction = onPhoneNumberDone,
            )
            PelneTroVerticalSpacer16()
            // The label comes from the design library's string resources. Only the
            // INVALID_PASSWORD banner state flags this field.
            PelneTroPasswordInputField(
                modifier = Modifier
                    .onFocusChanged { onPasswordFocusChanged(it) },
                value = uiState.passwordValue,
                onValueChange = onPasswordChange,
                label = stringResource(id = LibR.string.password_input_hint),
                isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_PASSWORD,
            )

            // isChinaApp is called as a function here. When it returns true, the region row and
            // its spacer are left out entirely.
            if (!isChinaApp()) {
                PelneTroVerticalSpacer16()
                SelectRegionText(
                    regionNameValue = uiState.regionNameValue,
                    onClick = { focusManager.clearFocus(); onSelectRegion() }
                )
            }
            PelneTroVerticalSpacer16()
            PelneTroInputField(
                modifier = Modifier,
                value = uiState.emailValue,
                onValueChange = onEmailChange,
                hint = if (uiState.receiveEmailCheckState != CheckboxState.CHECKED) {
                    stringResource(LibR.string.email)
                } else {
                    stringResource(LibR.string.request_sending_to)
                },
                isError = uiState.createAccountBannerState == CreateAccountBannerState.INVALID_EMAIL,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            if (uiState.passwordFocused) {
                // Traced cases: focused with passwordHintOnly shows a 12 spacer and the hint
                // paragraph; not focused with passwordHintOnly shows nothing here; without
                // passwordHintOnly, passwordRules appears whether focused or not.
                if (passwordHintOnly) {
                    PelneTroVerticalSpacer12()
                    PelneTroParagraphSmallText(
                        modifier = Modifier.padding(MainTheme.dimens.spacing8),
                        text = stringResource(id = LibR.string.hint_designate_number_of_different_characters)
                    )
                } else {
                    // The rule callbacks go straight to passwordRules; this function does not read
                    // them itself.
                    passwordRules(
                        uiState,
                        onRuleValueChange = onRuleValueChange,
                        onRuleFocusChanged = onRuleFocusChanged,
                        onRuleDone = onRuleDone,
                        onRuleAction = onRuleAction
                    )
                }
            } else {
                if (!passwordHintOnly) {
                    passwordRules(
                        uiState,
                        onRuleValueChange = onRuleValueChange,
                        onRuleFocusChanged = onRuleFocusChanged,
                        onRuleDone = onRuleDone,
                        onRuleAction = onRuleAction
                    )
                }
            }
        }

        // Anchored to the form's bottom, not the parent's. The footer's top edge is placed
        // bottomGap below the form's bottom edge, so the footer moves with the form's
        // height.
        Column(
            modifier = Modifier
                .constrainAs(footerRef) { top.linkTo(formRef.bottom, bottomGap) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            PelneTroVerticalSpacer16()
            // The parentheses match precedence, so either an installed and enabled WeChat logo or
            // an enabled Google logo shows the caption.
            if ((uiState.showWechatLogo && uiState.isWechatInstalled) || uiState.showGoogleLogo) {
                PelneTroLabelMediumText(
                    text = stringResource(id = LibR.string.sign_in_google_we_chat_text),
                    textColor = MainTheme.colors.contentSecondary
                )
            }
            PelneTroVerticalSpacer16()
            Row(
                horizontalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing32),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Matches the first half of the caption condition, so no WeChat logo appears
                // without the caption.
                if (uiState.showWechatLogo && uiState.isWechatInstalled) {
                    PelneTroLogo(
                        modifier = Modifier
                            .size(MainTheme.dimens.spacing32)
                            .clickable(onClick = { onWeChatClick() }),
                        logo = Logos.WX_LOGO,
                    )
                }
                // The Google logo depends only on showGoogleLogo; installation is not checked for
                // it.
                if (uiState.showGoogleLogo) {
                    PelneTroLogo(
                        modifier = Modifier
                            .size(MainTheme.dimens.spacing32)
                            .clickable(onClick = { onGoogleClick() }),
                        logo = Logos.GOOGLE_LOGO,
                    )
                }
            }
            // This bottom spacer is always emitted, even when the Row holds no logos.
            PelneTroVerticalSpacer28()
        }
    }
    // Compared only after both columns are built. For example, a hash of 17 before and 23 after
    // composes a SideEffect that calls onHelpersChanged once the composition is applied. Equal
    // hashes compose no SideEffect in that pass.
    if (constraintScope.helpersHashCode != helpersHashCode) {
        SideEffect(onHelpersChanged)
    }
}
