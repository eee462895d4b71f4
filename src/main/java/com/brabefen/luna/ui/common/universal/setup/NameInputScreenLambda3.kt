/*
 * Renders NameInputScreen as NameInputScreenLambda1 does, plus a Remove secondary button label;
 * all callbacks still do nothing.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R

internal object NameInputScreenLambda3 {
    @Composable
    fun content() {
        // Among these variants, only this one sets secondaryButtonText.
        NameInputScreen(
            defaultName = "Alex's Doorbell Cam",
            onBackPressed = ::noopClick,
            title = stringResource(id = R.string.setup_name_title),
            subTitle = stringResource(id = R.string.setup_name_description),
            onNameChanged = ::noopTextChange,
            primaryButtonText = "Continue",
            secondaryButtonText = "Remove",
            onSecondaryButtonClicked = { noopSecondClick() }
        )
    }

    private fun noopClick() {}
    private fun noopTextChange(it: String) {}
    /**
     * Runs when the Remove button is pressed, through the lambda passed as
     * onSecondaryButtonClicked.
     */
    private fun noopSecondClick() {}
}
