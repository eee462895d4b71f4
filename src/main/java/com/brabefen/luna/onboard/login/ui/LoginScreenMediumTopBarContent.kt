/*
 * Draws the login screen's medium top bar with the login title and a left-arrow navigation icon
 * whose tap calls the onBack callback given at construction.
 */
package com.brabefen.luna.onboard.login.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.pelnetro.design.composables.material3.PelneTroMediumTopBar
import com.pelnetro.design.theme.Icons

class LoginScreenMediumTopBarContent(private val onBack: () -> Unit) {

    @Composable
    operator fun invoke() {
        PelneTroMediumTopBar(
            title = stringResource(R.string.login_LoginText),
            navigationIconRes = Icons.ARROW_LEFT.resId,
            onNavigationClick = onBack
        )
    }

}
