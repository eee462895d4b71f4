/*
 * Renders NameInputScreen exactly as NameInputScreenLambda1 does: fixed default name, resource
 * title and subtitle, a Continue label, no secondary label, and empty callbacks.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R

internal object NameInputScreenLambda2 {
    @Composable
    fun content() {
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
    /**
     * Receives each edited name through the onNameChanged reference and discards it.
     */
    private fun noopTextChange(it: String) {}
    private fun noopSecondClick() {}
}
