/*
 * Wraps DynamicButtonInformationScreen in a composable that passes every argument through
 * unchanged by name, supplying its own defaults.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

/**
 * Defaults leave primaryButtonText null, showSecondaryButton and shouldShowBottomBar false, and
 * both click callbacks as no-ops; values a caller passes explicitly are still forwarded, since
 * nothing here filters them.
 */
@Composable
fun NoButtonInformationScreen(
    modifier: Modifier = Modifier,
    title: String,
    content: @Composable (() -> Unit)? = null,
    infoMessage: String,
    subtitle: String? = null,
    showLunaInfoHeader: Boolean = false,
    showSecondaryButton: Boolean = false,
    shouldShowBottomBar: Boolean = false,
    onPrimaryButtonClick: () -> Unit = {},
    onSecondaryButtonClick: () -> Unit = {},
    primaryButtonText: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
    showContentDescription: Boolean = false,
    imageUrl: String? = null,
    onNavigateBack: (() -> Unit)? = null,
    onClose: (() -> Unit)? = null,
) {
    // Named arguments keep each value matched to its parameter even if the target reorders its
    // list; a parameter added here also needs forwarding in this call.
    DynamicButtonInformationScreen(
        modifier = modifier,
        title = title,
        content = content,
        infoMessage = infoMessage,
        subtitle = subtitle,
        showLunaInfoHeader = showLunaInfoHeader,
        showSecondaryButton = showSecondaryButton,
        shouldShowBottomBar = shouldShowBottomBar,
        onPrimaryButtonClick = onPrimaryButtonClick,
        onSecondaryButtonClick = onSecondaryButtonClick,
        primaryButtonText = primaryButtonText,
        contentScale = contentScale,
        showContentDescription = showContentDescription,
        imageUrl = imageUrl,
        onNavigateBack = onNavigateBack,
        onClose = onClose,
    )
}
