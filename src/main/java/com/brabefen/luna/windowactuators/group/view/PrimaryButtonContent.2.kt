package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * Builds a primary button labelled with the confirm string. Construct it with onClick, then call
 * PrimaryButtonContent() inside a composition.
 */
class PrimaryButtonContent(
    private val onClick: () -> Unit
) {
    @Composable
    fun PrimaryButtonContent() = PelneTroPrimaryButton(
        text = stringResource(id = R.string.wa_actuator_group_native_ps_confirm),
        onClick = onClick
    )
}
