/*
 * Draws a Compose screen where the user types a device serial number by hand: a top bar, an
 * explanation text, one input field and a dock of buttons at the bottom. The typed text lives in a
 * MutableState owned by the caller, so the caller can pre-fill it and read back what the field
 * writes. Every user action leaves the screen through a callback. The continue, help and
 * find-QR-code callbacks also receive the localized text of the tapped button.
 */
package com.brabefen.luna.ui.setup.reskin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.constraintlayout.compose.ConstraintLayout

import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer12
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton
import com.pelnetro.design.composables.button.PelneTroTertiaryButton
import com.pelnetro.design.composables.inputField.DisallowPatternFilter
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.dimens

object ManualSerialNumberEntryScreen {
    /**
     * Builds the whole screen. The back arrow, system back and the close icon only call the
     * supplied lambdas and never navigate by themselves. showSecondary defaults to true, which
     * shows the find-QR-code button.
     */
    @Composable
    fun MainScreen(
        serialNumberInputTextState: MutableState<String>,
        onBackClicked: () -> Unit = {},
        onContinueClicked: (deviceSerialNumber: String, buttonTextLabel: String) -> Unit,
        onHelpClicked: (buttonTextLabel: String) -> Unit,
        onHelpMeFindQRCodeButtonClick: (buttonTextLabel: String) -> Unit,
        onQuitClicked: () -> Unit,
        showSecondary: Boolean = true
    ) {
        // Gets the same onBackClicked as the top bar's leading arrow, so both back paths share one
        // handler.
        BackHandler(
            onBack = { onBackClicked() }
        )
        MainTheme {
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                topBar = {
                    PelneTroTopBar(title = stringResource(id = R.string.text_manual_entry),
                        leadingIconId = Icons.ARROW_LEFT.resId,
                        onLeadingIconClick = { onBackClicked() },
                        trailingIconId = Icons.XMARK.resId,
                        onTrailingIconClick = { onQuitClicked() })
                },
                content = { paddingValues ->
                    ConstraintLayout(
                        modifier = Modifier
                            .padding(paddingValues)
                            .fillMaxHeight()
                    ) {
                        // Only the button dock is tied to the parent's bottom. The other four
                        // items hang one below another from the parent's top.
                        val (imageSpacerRef, messageRef, messageSpacerRef, inputFieldRef, buttonDockRef) =
                            createRefs()

                        // Fixed gap above the message. It is the first link in the top-down chain
                        // that messageRef builds on.
                        Spacer(
                            modifier = Modifier
                                .constrainAs(imageSpacerRef) { top.linkTo(parent.top) }
                                .height(dimens().spacing28)
                        )

                        PelneTroParagraphMediumText(
                            modifier = Modifier
                                .constrainAs(messageRef) { top.linkTo(imageSpacerRef.bottom) }
                                .fillMaxWidth()
                                .padding(start = dimens().spacing16, end = dimens().spacing16),
                            text = stringResource(id = R.string.manual_serial_number_input_message)
                        )

                        Spacer(
                            modifier = Modifier
                                .constrainAs(messageSpacerRef) { top.linkTo(messageRef.bottom) }
                                .height(dimens().spacing16)
                        )

                        // remember hands back the caller's MutableState itself. Reads and writes
                        // through this delegate therefore go straight to
                        // serialNumberInputTextState, and the caller sees each edit.
                        var serialNumber by remember { serialNumberInputTextState }

                        // Each edit is stored upper-cased, so typing "ab12" stores "AB12". The
                        // field is also given a whitespace pattern filter. The trailing clear icon
                        // exists only while the text is non-empty, and tapping it sets the text to
                        // the empty string, which disables Continue again.
                        PelneTroInputField(
                            modifier = Modifier
                                .constrainAs(inputFieldRef) { top.linkTo(messageSpacerRef.bottom) }
                                .padding(start = dimens().spacing16, end = dimens().spacing16),
                            value = serialNumber,
                            onValueChange = { serialNumber = it.uppercase() },
                            hint = stringResource(id = R.string.serial_number_teaching_hint),
                            keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters,
                                autoCorrect = false,
                                keyboardType = KeyboardType.Ascii),
                            onTrailingIconClick = { serialNumber = "" },
                            trailingIcon = if (serialNumber.isNotEmpty()) Icons.XMARK_CIRCLE_FILLED else null,
                            filters = mutableListOf(DisallowPatternFilter(pattern = "[\\s]".toRegex()))
                        )
                        // The labels are resolved here because stringResource is composable and
                        // cannot run inside the onClick lambdas. Each button shows the same string
                        // its callback receives.
                        val findQrCodeLabel = stringResource(id = R.string.btn_help_me_find_qr_code)
                        val continueLabel = stringResource(id = R.string.text_continue)
                        val helpLabel = stringResource(id = R.string.btn_help)
                        // Continue counts UTF-16 chars via toCharArray(). "AB12" has 4 and leaves
                        // the button disabled. "AB12CD34EF" has 10 and enables it, and
                        // onContinueClicked then gets that exact upper-cased text.
                        PelneTroButtonDock(modifier = Modifier
                            .constrainAs(buttonDockRef) { bottom.linkTo(parent.bottom) }
                            .fillMaxWidth(), content = {
                            PelneTroPrimaryButton(
                                text = continueLabel,
                                // Continue is only enabled once exactly 10 characters are entered
                                isEnabled = serialNumber.toCharArray().size == 10,
                                onClick = { onContinueClicked.invoke(serialNumber, continueLabel) },
                            )
                            if (showSecondary) {
                                // When showSecondary is false, this spacer and the find-QR-code
                                // button are both skipped. The help button then sits 12 units
                                // below Continue.
                                PelneTroVerticalSpacer12()
                                PelneTroSecondaryButton(
                                    text = findQrCodeLabel,
                                    onClick = { onHelpMeFindQRCodeButtonClick.invoke(findQrCodeLabel) },
                                )
                            }
                            PelneTroVerticalSpacer12()
                            PelneTroTertiaryButton(
                                text = helpLabel,
                                onClick = { onHelpClicked.invoke(helpLabel) },
                            )
                        })
                    }
                }
            )
        }
    }
}
