package com.brabefen.luna.orchestra.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brabefen.luna.ui.common.ErrorScreen

/**
 * The error screen of the access request flow: a title, a message, a large primary button, an
 * optional secondary one, and back or close in the top bar. [content] shows under it.
 */
@Composable
fun IHSGenericErrorScreen(
    onBackClicked: () -> Unit,
    title: String,
    message: String,
    showBackButton: Boolean,
    showCloseButton: Boolean,
    primaryLargeButtonText: String,
    onPrimaryLargeButtonClicked: () -> Unit,
    content: (@Composable () -> Unit)? = null,
    secondaryText: String? = null,
    onSecondaryButtonClicked: (() -> Unit)? = null
) {
    Column(modifier = Modifier.fillMaxSize()) {
        ErrorScreen(
            modifier = Modifier.weight(1f),
            title = title,
            message = message,
            showCloseButton = showCloseButton,
            showBackButton = showBackButton,
            primaryButtonText = primaryLargeButtonText,
            onPrimaryButtonClick = onPrimaryLargeButtonClicked,
            showSecondaryButton = secondaryText != null && onSecondaryButtonClicked != null,
            secondaryButtonText = secondaryText.orEmpty(),
            onSecondaryButtonClick = { onSecondaryButtonClicked?.invoke() },
            onClose = onBackClicked,
            onBackClick = onBackClicked
        )
        content?.invoke()
    }
}
