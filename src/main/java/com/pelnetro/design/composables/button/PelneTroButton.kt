package com.pelnetro.design.composables.button

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** A dock button whose style goes by its place: 0 the primary style (the default), 1 the secondary, any other the tertiary. */
@Composable
fun PelneTroButton(
    modifier: Modifier = Modifier.fillMaxWidth(),
    text: String? = null,
    enabled: Boolean = true,
    indexVariant: Int = 0,
    onClick: () -> Unit = {},
) = when (indexVariant) {
    0 -> PelneTroPrimaryButton(modifier = modifier, text = text, enabled = enabled, onClick = onClick)
    1 -> PelneTroSecondaryButton(modifier = modifier, text = text, enabled = enabled, onClick = onClick)
    else -> PelneTroTertiaryButton(modifier = modifier, text = text, enabled = enabled, onClick = onClick)
}

/** The primary button under the name some screens give it. */
@Composable
fun PelneTroButtonPrimary(
    modifier: Modifier = Modifier.fillMaxWidth(),
    text: String? = null,
    isEnabled: Boolean = true,
    onClick: () -> Unit = {},
) = PelneTroPrimaryButton(modifier = modifier, text = text, enabled = isEnabled, onClick = onClick)
