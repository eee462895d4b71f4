/*
 * Builds the guest instruction page: a top bar whose close mark calls onClose, the instruction
 * content from FingerPrintGdprInstructionsContent, and a dock with one continue button that calls
 * onGDPRInstructionsContinue. instructionRow draws one step as a label and its text side by side,
 * each taken from a string resource.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroLabelLargeText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * What a guest does before giving a fingerprint: the three steps, a continue button, and a close
 * mark.
 */
@Composable
fun FingerPrintGDPRGuestInstructionsScreen(
    onGDPRInstructionsContinue: () -> Unit = {},
    onClose: () -> Unit = {}
) {
    Scaffold(
        topBar = {
            PelneTroTopBar(
                title = stringResource(R.string.biometrics_registration_flow_header_title),
                navIcon = Icons.XMARK.resId,
                onNavClick = onClose
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize()) {
            // Only the instructions get the Scaffold padding. The dock is aligned to the bottom of
            // the full-size Box without it.
            FingerPrintGdprInstructionsContent.instance(padding)
            PelneTroButtonDock(modifier = Modifier.align(Alignment.BottomCenter)) {
                PelneTroPrimaryButton(
                    text = stringResource(R.string.continue_button),
                    onClick = onGDPRInstructionsContinue
                )
            }
        }
    }
}

/** One numbered step: its label, then what to do. */
@Composable
internal fun instructionRow(@StringRes stepRes: Int, @StringRes instructionRes: Int) {
    // Each row adds its own top spacing, so consecutive rows stand apart without spacers between
    // them.
    Row(modifier = Modifier.padding(top = MainTheme.dimens.spacing16)) {
        PelneTroLabelLargeText(
            text = stringResource(stepRes),
            modifier = Modifier.padding(end = MainTheme.dimens.spacing8)
        )
        // The instruction follows the label in the same Row, so a long instruction wraps beside
        // the label rather than under it.
        PelneTroParagraphMediumText(text = stringResource(instructionRes))
    }
}
