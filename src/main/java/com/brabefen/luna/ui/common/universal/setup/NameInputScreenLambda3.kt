package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R

/**
 * This is the only variant passing secondaryButtonText. Otherwise it matches
 * NameInputScreenLambda1, with the header shown.
 */
internal object NameInputScreenLambda3 {
    @Composable
    fun content() {
        NameInputScreen(
            name = "Alex's Doorbell Cam",
            onBackClicked = ::noopClick,
            primaryLabel = stringResource(id = R.string.setup_name_title),
            describeTheEntityLabel = stringResource(id = R.string.setup_name_description),
            onNameChanged = ::noopTextChange,
            primaryButtonText = "Continue",
            secondaryButtonText = "Remove",
            onSkipClicked = ::noopSecondClick,
            showHeader = true
        )
    }

    /**
     * Every callback is a no-op, so no press or edit changes anything here.
     */
    private fun noopClick() {}
    private fun noopTextChange(it: String) {}
    private fun noopSecondClick() {}
}
