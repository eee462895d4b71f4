/*
 * Supplies the reset-password screen's medium top bar, whose left-arrow navigation icon forwards
 * each tap to the callback passed in at construction.
 */
package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.material3.PelneTroMediumTopBar
import com.pelnetro.design.theme.Icons

class BackArrowTopBar(
    private val onBackClick: () -> Unit,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun topBar() {
        // The title is read from a string resource at composition; the bar holds no state of its
        // own.
        PelneTroMediumTopBar(
            title = stringResource(id = R.string.general__reset_password),
            navigationIconRes = Icons.ARROW_LEFT.resId,
            onNavigationClick = onBackClick
        )
    }
}
