/*
 * Builds the fingerprint-disabled instructions: a centered exclamation icon above a start-aligned
 * column with a subtitle and three instructionRow calls. Each call receives a step string and an
 * entry-code instruction string. The composable is exposed as a lambda value, so callers supply
 * the padding, such as the values a scaffold passes to its content.
 */
package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.iconHeight
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

object FingerPrintGdprInstructionsContent {
    /**
     * The typed lambda lets this be passed wherever a (PaddingValues) -> Unit content slot is
     * expected, while composeInstructions itself stays private.
     */
    val instance: @Composable (
        padding: PaddingValues
    ) -> Unit = { padding -> composeInstructions(padding) }

    @Composable
    private fun composeInstructions(
        padding: PaddingValues
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(
                padding
            ),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // height comes before size, and in a modifier chain the outer constraint wins, so the
            // height stays iconHeight and spacing64 sets only the width.
            PelneTroIcon(
                modifier = Modifier.height(
                    iconHeight
                ).size(
                    MainTheme.dimens.spacing64
                ),
                icon = Icons.EXCLAMATION_CIRCLE
            )

            // Alignment.Start overrides the outer centering, so the subtitle and steps line up on
            // the leading edge.
            Column(
                modifier = Modifier.fillMaxSize().padding(
                    MainTheme.dimens.spacing16
                ),
                horizontalAlignment = Alignment.Start
            ) {
                PelneTroParagraphMediumText(
                    text = stringResource(
                        id = R.string.setup_fingerprint_disabled_subtitle
                    )
                )
                // The calls run in order, so the steps appear top to bottom as written.
                instructionRow(
                    R.string.fingerprint_gdpr_step_1,
                    R.string.entry_code_enable_instruction_1
                )
                instructionRow(
                    R.string.fingerprint_gdpr_step_2,
                    R.string.entry_code_enable_instruction_2
                )
                instructionRow(
                    R.string.fingerprint_gdpr_step_3,
                    R.string.entry_code_enable_instruction_3
                )
            }
        }
    }
}
