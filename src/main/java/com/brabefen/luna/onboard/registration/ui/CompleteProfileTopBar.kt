/*
 * Shows the complete-your-profile title in one of two top bars, chosen by the flag given at
 * construction: true picks the center-aligned bar and false the medium one.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R as SharedR
import com.pelnetro.design.composables.material3.PelneTroCenterAlignedTopBar
import com.pelnetro.design.composables.material3.PelneTroMediumTopBar

class CompleteProfileTopBar(private val isCenterAligned: Boolean) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // Both branches pass the same string resource, so the flag changes only the bar style,
        // never the title text.
        if (!isCenterAligned) {
            PelneTroMediumTopBar(
                title = stringResource(id = SharedR.string.complete_your_profile)
            )
        } else {
            PelneTroCenterAlignedTopBar(
                title = stringResource(id = SharedR.string.complete_your_profile)
            )
        }
    }
}
