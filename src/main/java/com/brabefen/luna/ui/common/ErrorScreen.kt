/*
 * Draws a full error screen from many alternative parameter names. Visibility is resolved first,
 * and a loading flag swaps in the progress screen. Each part (title, message, labels, flags,
 * clicks) then takes its first non-null alias, or else the base parameter. The resolved values go
 * into an ErrorTopBarContent and an ErrorScreenContent, which the Scaffold draws as its top bar
 * and body. A remembered flag tracks whether the screen has been shown, so the show and hide
 * callbacks fire in order.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
    showPrimaryButton: Boolean? = null,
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
    // The other names callers give the parts above; a screen that is not visible shows nothing, one still loading a spinner.
    errorTitle: String? = null, header: String? = null, headerText: String? = null,
    errorMessage: String? = null, subtitle: String? = null, body: String? = null, content: String? = null,
    buttonTitle: String? = null, actionText: String? = null, primaryAction: String? = null, retryText: String? = null,
    buttonTitleRes: String? = null, retryButtonText: String? = null, dismissButtonText: String? = null, actionButtonText: String? = null,
    showCloseIcon: Boolean? = null, showClose: Boolean? = null, showTopBar: Boolean = true,
    showRetryButton: Boolean? = null, showButtons: Boolean? = null, hasPrimaryButton: Boolean? = null, showButton: Boolean? = null,
    showActionButton: Boolean? = null, showRetry: Boolean? = null, showBottomBarButton: Boolean? = null, showAction: Boolean? = null,
    showSecondaryAction: Boolean? = null, hasSecondaryButton: Boolean? = null, showSecondaryActionButton: Boolean? = null,
    onPrimaryAction: (() -> Unit)? = null, onPrimaryButtonClicked: (() -> Unit)? = null, onTryAgain: (() -> Unit)? = null,
    onPrimaryButton: (() -> Unit)? = null, onTryAgainClick: (() -> Unit)? = null, onClickRetryBtn: (() -> Unit)? = null,
    onButtonClick: (() -> Unit)? = null, onActionClick: (() -> Unit)? = null, onSecondaryButtonClicked: (() -> Unit)? = null,
    onCloseIcon: (() -> Unit)? = null, onCloseClick: (() -> Unit)? = null, onCancel: (() -> Unit)? = null,
    onBackPressed: (() -> Unit)? = null, onNavigateBack: (() -> Unit)? = null, onClickBackBtn: (() -> Unit)? = null,
    isLoading: Boolean = false, isVisible: Boolean? = null, isShow: Boolean? = null, visible: Boolean? = null,
    messageTextAlign: TextAlign? = null, hasTertiaryButton: Boolean? = null,
    descriptionTextAlignment: TextAlign? = null, cta: String? = null, onCtaClick: (() -> Unit)? = null,
    // Run once each time the screen shows, and when it stops showing; a click on the message when given.
    onShown: () -> Unit = {},
    onHidden: () -> Unit = {},
    onMessageClick: (() -> Unit)? = null,
) {
    // The first non-null visibility flag wins; with none given, the screen shows.
    val shown = isVisible ?: isShow ?: visible ?: true
    // This flag survives recomposition, so onHidden can tell a screen that was shown from one that
    // started hidden.
    val wasShown = remember { mutableStateOf(false) }
    // The effect reruns only when shown changes. It sits above the early return so it stays in the
    // composition while hidden; otherwise the change to false would never reach onHidden.
    LaunchedEffect(shown) {
        // For example, true then false runs onShown, then onHidden. A screen that starts hidden
        // runs neither until it first shows.
        if (shown) onShown() else if (wasShown.value) onHidden()
        wasShown.value = shown
    }
    // Hidden beats loading: a hidden screen shows no spinner.
    if (!shown) return
    // The spinner is the progress screen with all its defaults.
    if (isLoading) return ProgressScreen()
    // Only null counts as absent in these chains, so an alias given as "" still wins. For example,
    // errorTitle = "" with title = "Oops" gives an empty title.
    val title = errorTitle ?: header ?: headerText ?: title
    val message = errorMessage ?: subtitle ?: body ?: content ?: message
    // This shadows the parameter, so the flag check below sees the alias labels too.
    val buttonText = cta ?: buttonTitle ?: actionText ?: primaryAction ?: retryText ?: buttonTitleRes ?: retryButtonText ?: buttonText
    val secondaryButtonText = dismissButtonText ?: actionButtonText ?: secondaryButtonText
    val showCloseButton = showCloseIcon ?: showClose ?: showCloseButton
    // The first explicit flag decides. With none, the button shows when either label is non-empty:
    // retryText = "Retry" and no flags gives true.
    val showPrimaryButton = showPrimaryButton ?: showRetryButton ?: showButtons ?: hasPrimaryButton ?: showButton ?: showActionButton
        ?: showRetry ?: showBottomBarButton ?: showAction ?: (primaryButtonText.isNotEmpty() || buttonText.isNotEmpty())
    val showSecondaryButton = showSecondaryAction ?: hasSecondaryButton ?: showSecondaryActionButton ?: showSecondaryButton
    val showTertiaryButton = hasTertiaryButton ?: showTertiaryButton
    val textAlign = messageTextAlign ?: descriptionTextAlignment ?: textAlign
    // onCtaClick is checked first. With no alias, onRetry has already defaulted to
    // onPrimaryButtonClick.
    val onRetry = onCtaClick ?: onPrimaryAction ?: onPrimaryButtonClicked ?: onTryAgain ?: onPrimaryButton ?: onTryAgainClick ?: onClickRetryBtn
        ?: onButtonClick ?: onActionClick ?: onRetry
    val onSecondaryButtonClick = onSecondaryButtonClicked ?: onSecondaryButtonClick
    // The close aliases reach only the close mark. The back arrow's default was taken from the
    // onDismiss and onClose parameters, not from these aliases.
    val onDismiss = onCloseIcon ?: onCloseClick ?: onCancel ?: onDismiss
    val onBackClick = onBackPressed ?: onNavigateBack ?: onClickBackBtn ?: onBackClick
    // This is built even when showTopBar is false; it is drawn only when the flag is set.
    val topBar = ErrorTopBarContent(
        showCloseIcon = showCloseButton,
        showBackIcon = showBackButton,
        title = title,
        onNavigationClick = onBackClick,
        onActionClick = onDismiss,
    )
    // primaryButtonText wins over every alias label, and description fills in only when the
    // resolved message is empty.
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
    // With onMessageClick, the whole body sits in a clickable box; without it, no click handling
    // is added.
    Scaffold(modifier = modifier, topBar = { if (showTopBar) topBar.composeTopBar() }) { padding ->
        if (onMessageClick == null) content.composeContent(padding)
        else Box(Modifier.clickable(onClick = onMessageClick)) { content.composeContent(padding) }
    }
}

/** Height of the exclamation icon above an error message (the error screens name it both ways). */
val ErrorIconHeight = 64.dp
/**
 * The same 64 dp value under a second name.
 */
val iconHeight = ErrorIconHeight
