/*
 * Builds the fingerprint registration flow's top bar. The close icon shows only when isIconVisible
 * accepts the hasIcon state, and a click passes the dismissed state and true to dismiss.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.theme.Icons

class TopBarContent(private val hasIcon : MutableState<Boolean>,
                    private val dismissed : MutableState<Boolean>) {

    @Composable
    fun topBar() {
        val topBarTitle = stringResource(R.string.biometrics_registration_flow_header_title)
        val iconsState = this.hasIcon
        // When the icon is hidden, null is passed as the resource id.
        val iconResId = if (isIconVisible(iconsState)) Icons.XMARK.resId else null
        PelneTroTopBar(
            title = topBarTitle,
            iconResId = iconResId,
            onIconClick = { dismiss(this.dismissed, true) }
        )
    }
}
