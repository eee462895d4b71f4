package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.constraintlayout.compose.ConstraintLayoutScope

import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyWelcomeBackUiState
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.MainTheme

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content placed inside the welcome back screen's ConstraintLayout.
@ExperimentalMaterial3Api
@Composable
internal fun thirdPartyWelcomeBackConstraintContent(
    uiState: ThirdPartyWelcomeBackUiState,
    passwordState: SinglePasswordState,
    focusManager: FocusManager,
    onLogin: () -> Unit,
    sheetState: SheetState,
    coroutineScope: CoroutineScope,
    showSheet: MutableState<Boolean>,
    buttonsTopMargin: Dp,
    forgotPasswordTopMargin: Dp,
    onForgotPassword: () -> Unit,
): @Composable ConstraintLayoutScope.() -> Unit = {
    val (textFields, buttons, forgotPassword) = createRefs()

    Column(
        modifier = Modifier
            .padding(MainTheme.dimens.spacing16)
            .constrainAs(textFields) { top.linkTo(parent.top) },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // This column anchors the layout. The button dock links to its bottom plus
        // buttonsTopMargin, so taller fields push the buttons down. The forgot-password button
        // links to the parent top with forgotPasswordTopMargin and does not follow this column, so
        // that margin alone keeps it clear of the dock.
        PelneTroParagraphMediumText(text = stringResource(R.string.id_pelnetro_welcome_back))
        PelneTroVerticalSpacer28()
        // The phone number is shown read-only.
        PelneTroInputField(
            value = uiState.phoneNumber,
            hint = "",
            onValueChange = { },
            enabled = false
        )
        PelneTroVerticalSpacer16()
        // Edits go straight into passwordState. The login button reads
        // passwordState.validVariable, so login stays disabled until that flag turns true. Both
        // dock buttons clear focus before acting, so the keyboard is dismissed before onLogin runs
        // or the sheet opens. The change-info button sets showSheet before launching
        // sheetState.show(). show() suspends, so it must run in coroutineScope and not directly in
        // the click handler.
        PelneTroPasswordInputField(
            text = passwordState.password,
            onValueChange = { passwordState.password = it },
            label = stringResource(R.string.id_pelnetro_password)
        )
    }

    PelneTroDoubleButtonDock(
        modifier = Modifier.constrainAs(buttons) { top.linkTo(textFields.bottom, margin = buttonsTopMargin) },
        primaryButtonContent = {
            PelneTroPrimaryButton(
                modifier = Modifier,
                centeredText = stringResource(R.string.id_pelnetro_login),
                enabled = passwordState.validVariable,
                onClick = {
                    focusManager.clearFocus()
                    onLogin()
                }
            )
        },
        secondaryButtonContent = {
            PelneTroSecondaryButton(
                modifier = Modifier,
                centeredText = stringResource(R.string.id_pelnetro_change_info),
                onClick = {
                    focusManager.clearFocus()
                    showSheet.value = true
                    coroutineScope.launch { sheetState.show() }
                }
            )
        }
    )

    PelneTroTertiaryButton(
        modifier = Modifier
            .constrainAs(forgotPassword) { top.linkTo(parent.top, margin = forgotPasswordTopMargin) }
            .fillMaxWidth(),
        centeredText = stringResource(R.string.id_pelnetro_forgot_password),
        onClick = { onForgotPassword() }
    )
}
