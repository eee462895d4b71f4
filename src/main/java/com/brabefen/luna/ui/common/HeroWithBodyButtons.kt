/*
 * Emits a primary button and then a secondary button, each with a fixed label and no click
 * handling. There is no container here, so the caller's scope decides how they are arranged.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.composables.button.PelneTroSecondaryButton

class HeroWithBodyButtons {

    @Composable
    fun draw() {
        PelneTroPrimaryButton(text = "primary")

        PelneTroSecondaryButton(text = "secondary")
    }

    companion object {
        val instance = HeroWithBodyButtons()
    }
}
