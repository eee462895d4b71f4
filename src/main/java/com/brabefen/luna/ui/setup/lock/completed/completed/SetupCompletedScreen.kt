package com.brabefen.luna.ui.setup.lock.completed.completed

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.ui.common.SingleButtonInformationScreen

/** The end of a lock's setup: the product, a word that it is set up, and a button to go on. */
@Composable
fun SetupCompletedScreen(
    productImageUrl: String,
    onContinue: () -> Unit,
) {
    SingleButtonInformationScreen(
        title = stringResource(R.string.setup_complete_screen_title),
        infoMessage = stringResource(R.string.setup_complete_screen_details),
        primaryButtonText = stringResource(R.string.common_core_continue),
        onPrimaryButtonClick = onContinue,
        productImageUrl = productImageUrl,
    )
}
