package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.model.setup.WASystemData
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

/**
 * Content for the primary button.
 *
 * @param data will be used to determine whether the primary button should be enabled or disabled
 * @param onClick will be used when the primary button is clicked
 */
class PrimaryButtonContent(private val data: WASystemData?, private val onClick: () -> Unit) {

    @Composable
    fun PrimaryButton() {

        // Continue stays disabled while data is null, so onClick only fires once system data
        // exists.
        PelneTroPrimaryButton(
            text = stringResource(R.string.continue_label),
            enabled = data != null,
            onClick = onClick
        )
    }

}
