package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroProgressSpinnerModal

/**
 * The progress spinner modal with the common loading text.
 */
@Composable
fun ProgressSpinnerModalDefaultText() {
    PelneTroProgressSpinnerModal(text = stringResource(R.string.common_loading))
}
