/*
 * Shows NameInputScreen with a fixed default name, a title and subtitle from string resources and
 * a hardcoded Continue label; every callback is an empty function, so typing and button presses
 * change nothing.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R

internal object NameInputScreenLambda1 {
    @Composable
    fun content() {
        // secondaryButtonText is omitted, so NameInputScreen's default for it applies.
        NameInputScreen(
            defaultName = "Alex's Doorbell Cam",
            onBackPressed = ::noopClick,
            title = stringResource(id = R.string.setup_name_title),
            subTitle = stringResource(id = R.string.setup_name_description),
            onNameChanged = ::noopTextChange,
            primaryButtonText = "Continue",
            onSecondaryButtonClicked = { noopSecondClick() }
        )
    }

    private fun noopClick() {}
    fun noopTextChange(it: String) {}
    private fun noopSecondClick() {}
}
