/*
 * Shows the setup-complete screen in the app theme as a hero-icon layout with a fixed 120dp image,
 * a title, details text and a next button. The next button's click is passed straight to
 * onCompleted, so any navigation after setup belongs to the caller.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.HeroIconScreen
import com.pelnetro.design.theme.MainTheme

@Composable
fun XmWifiSetupCompleteScreen(onCompleted: () -> Unit) {
    MainTheme {
        HeroIconScreen(
            title = stringResource(id = R.string.setup_complete_screen_title),
            body = stringResource(id = R.string.setup_complete_screen_details),
            imageSize = 120.dp,
            footerTextButton = stringResource(id = R.string.next_button),
            onClickFooter = onCompleted
        )
    }
}
