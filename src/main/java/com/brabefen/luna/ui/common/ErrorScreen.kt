package com.brabefen.luna.ui.common

import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * A full screen error: a top bar with an optional back arrow and close mark, the message, and a dock with up to
 * three buttons. A button shows when its flag is set; the primary one also when it has a label.
 */
@Composable
fun ErrorScreen(
    modifier: Modifier = Modifier,
    title: String = "",
    message: String = "",
    description: String = "",
    annotatedMessage: AnnotatedString? = null,
    textAlign: TextAlign = TextAlign.Center,
    showCloseButton: Boolean = false,
    showBackButton: Boolean = false,
    primaryButtonText: String = "",
    buttonText: String = "",
    showPrimaryButton: Boolean = primaryButtonText.isNotEmpty() || buttonText.isNotEmpty(),
    onPrimaryButtonClick: () -> Unit = {},
    onRetry: () -> Unit = onPrimaryButtonClick,
    showSecondaryButton: Boolean = false,
    secondaryButtonText: String = "",
    onSecondaryButtonClick: () -> Unit = {},
    showTertiaryButton: Boolean = false,
    tertiaryButtonText: String = "",
    onTertiaryButton: () -> Unit = {},
    onClose: () -> Unit = {},
    onDismiss: () -> Unit = onClose,
    onBackClick: () -> Unit = onDismiss,
) {
    val topBar = ErrorTopBarContent(
        showCloseIcon = showCloseButton,
        showBackIcon = showBackButton,
        title = title,
        onNavigationClick = onBackClick,
        onActionClick = onDismiss,
    )
    val content = ErrorScreenContent(
        hasPrimaryButton = showPrimaryButton,
        hasSecondaryButton = showSecondaryButton,
        hasAlternateButton = showTertiaryButton,
        primaryLabel = primaryButtonText.ifEmpty { buttonText },
        primaryClick = onRetry,
        secondaryLabel = secondaryButtonText,
        secondaryClick = onSecondaryButtonClick,
        alternateLabel = tertiaryButtonText,
        alternateClick = onTertiaryButton,
        annotatedMessage = annotatedMessage,
        message = message.ifEmpty { description },
        textAlign = textAlign,
    )
    Scaffold(modifier = modifier, topBar = { topBar.composeTopBar() }) { padding ->
        content.composeContent(padding)
    }
}

/** Height of the exclamation icon above an error message. */
val ErrorIconHeight = 64.dp
