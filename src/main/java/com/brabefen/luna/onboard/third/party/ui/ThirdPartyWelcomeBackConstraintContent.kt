/*
 * Builds the welcome-back screen inside a constraint layout scope: a column with a subtitle, a
 * disabled phone field and a password field, a two-button dock and a tertiary button. The class
 * form resets the scope and creates three references. After each applied composition it sends the
 * scope into the channel and clears the pending and error flags. The password state drives the
 * field text and whether the primary action is enabled, and the forgot-password action opens the
 * bottom sheet through the coroutine scope. The function form returns similar content as a scope
 * lambda, linking the dock below the fields.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.node.Ref
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.CompositionSource
import androidx.constraintlayout.compose.ConstraintLayoutScope
import androidx.constraintlayout.compose.Dimension
import com.brabefen.luna.onboard.common.SinglePasswordState
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyWelcomeBackUiState
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroPasswordInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.button.PelneTroButton
import com.pelnetro.design.composables.button.PelneTroDoubleButtonDock
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.Dp
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

/**
 * Holds as constructor state everything one composition pass needs, so invoking the instance
 * composes the content; the margins are plain floats that are turned into dp where the constraints
 * are declared.
 */
@OptIn(ExperimentalMaterial3Api::class)
class ThirdPartyWelcomeBackConstraintContent(
    private val recomposeTrigger: MutableState<Unit>,
    private val compositionSource: Ref<CompositionSource>,
    private val scope: ConstraintLayoutScope,
    private val channel: Channel<Any>,
    private val pendingState: MutableState<Boolean>,
    private val errorState: MutableState<Boolean>,
    private val buttonsMargin: Float,
    private val tertiaryMargin: Float,
    private val onTertiaryClick: () -> Unit,
    private val uiState: ThirdPartyWelcomeBackUiState,
    private val passwordState: SinglePasswordState,
    private val focusManager: FocusManager,
    private val onNext: () -> Unit,
    private val sheetState: SheetState,
    private val coroutineScope: CoroutineScope,
    private val sheetOpenState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke() {
        recomposeTrigger.value = Unit
        // Only an Unknown source is replaced, so a source that was already recorded is left as it
        // was.
        if (compositionSource.value == CompositionSource.Unknown) {
            compositionSource.value = CompositionSource.Content
        }
        // Clears what the scope collected in the previous pass, so the references and constraint
        // blocks below are the only ones it holds for this composition.
        scope.reset()
        // Destructuring takes three references from the scope: one for the column, one for the
        // button dock and one for the tertiary button.
        val (content, buttons, tertiary) = scope.createRefs()
        Column(
            modifier = with(scope) {
                // The empty constraint block registers the column under its reference without
                // linking it to any anchor, and the padding comes before constrainAs.
                Modifier.padding(MainTheme.dimens.spacing16).constrainAs(content) {}
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            PelneTroParagraphMediumText(
                text = stringResource(com.brabefen.luna.onboard.R.string.third_party_welcome_back_subtitle)
            )
            PelneTroVerticalSpacer28()
            // With an empty value, a change handler that does nothing and enabled set to false,
            // the phone number only ever appears as placeholder text and cannot be edited.
            PelneTroInputField(
                value = "",
                onValueChange = {},
                enabled = false,
                placeholder = uiState.phoneNumber
            )
            PelneTroVerticalSpacer16()
            // The handler is remembered per password state, so recompositions reuse one lambda
            // until a different state object is passed in.
            PelneTroPasswordInputField(
                value = passwordState.password,
                onValueChange = remember(passwordState) {
                    { value: String -> passwordState.onPasswordChanged(value) }
                },
                label = stringResource(com.brabefen.luna.onboard.R.string.onboarding_password)
            )
        }
        // The primary action is enabled only while the password holds a non-blank character, so a
        // password such as "   " keeps it disabled. Both dock actions first clear focus with force
        // set to true. The secondary action launches show on the sheet and sets the open flag at
        // once, without waiting for the sheet animation to finish.
        PelneTroDoubleButtonDock(
            modifier = with(scope) {
                Modifier.constrainAs(buttons) {
                    // The float margin becomes dp here, so 24f leaves a 24.dp gap above the
                    // parent's bottom.
                    bottom.linkTo(parent.bottom, buttonsMargin.dp)
                    // The width is taken from the horizontal constraints rather than from the
                    // dock's own content.
                    width = Dimension.fillToConstraints
                }
            },
            primaryButtonContent = {
                PelneTroButton(
                    text = stringResource(com.brabefen.luna.onboard.R.string.resume),
                    onClick = {
                        focusManager.clearFocus(true)
                        onNext()
                    },
                    enabled = passwordState.password.isNotBlank(),
                    indexVariant = 0
                )
            },
            secondaryButtonContent = {
                PelneTroButton(
                    text = stringResource(com.brabefen.luna.onboard.R.string.onboarding_forgot_password),
                    onClick = {
                        focusManager.clearFocus(true)
                        coroutineScope.launch { sheetState.show() }
                        sheetOpenState.value = true
                    }
                )
            }
        )
        // This button runs onTertiaryClick directly and does not clear focus first.
        PelneTroTertiaryButton(
            text = stringResource(com.brabefen.luna.onboard.R.string.switch_app),
            onClick = onTertiaryClick,
            modifier = with(scope) {
                Modifier.constrainAs(tertiary) {
                    // The button is linked only at the top, offset by the tertiary margin;
                    // fillMaxWidth is applied after constrainAs.
                    top.linkTo(parent.top, tertiaryMargin.dp)
                }
            }.fillMaxWidth()
        )
        // Hands the freshly built constraints over once composition has been applied.
        SideEffect(remember(scope, channel) {
            {
                // The effect lambda is remembered per scope and channel. trySend never suspends,
                // and if the channel cannot take the scope its result is ignored, so that pass's
                // scope is not delivered.
                channel.trySend(scope)
                // Both flags are reset together when either one is set: for example, pending true
                // and error false ends with both false. When both are already false, nothing is
                // written.
                if (pendingState.value || errorState.value) {
                    pendingState.value = false
                    errorState.value = false
                }
            }
        })
    }
}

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
        // Unlike the class form, the column here is linked to the parent's top, and the subtitle
        // comes from a different string resource.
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
        // Each keystroke is assigned straight to passwordState.password. Below, login is enabled
        // by validVariable rather than by a blank check, and change-info sets showSheet before
        // launching show.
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
