/*
 * Draws a loading screen with a top bar, an optional product image, a progress bar and a message.
 * Several alternative parameter names are merged into the shown title, image, back behaviour and
 * message before anything is drawn. String aliases are chosen by emptiness, nullable ones by null.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * A screen shown while a long operation runs: the title in the top bar, the product image, an indeterminate
 * progress bar and the message under it. The back arrow shows only with showBackButton.
 */
@Composable
fun ProgressScreen(
    title: String = "",
    message: String = "",
    showImage: Boolean = true,
    showBackButton: Boolean = false,
    productImageUrl: String? = null,
    description: String = "",
    subtitle: String = "",
    onBack: () -> Unit = {},
    subTitle: String = "",
    progressMessage: String = "",
    progressTitle: String = "",
    headerText: String = "",
    descriptionText: String = "",
    imageUrl: String? = null,
    // Other forms callers use: a busy or loading flag (the bar shows either way) and a cancel that leaves by the back arrow.
    isBusy: Boolean = true,
    isLoading: Boolean = true,
    onCancel: (() -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Fit,
) {
    // Giving onCancel alone shows the arrow, even with showBackButton false.
    val showBackButton = showBackButton || onCancel != null
    // The arrow then runs onCancel in place of onBack.
    val onBack = onCancel ?: onBack
    // Here an empty string counts as absent. Title "" with progressTitle "Updating" gives
    // "Updating".
    val title = title.ifEmpty { progressTitle.ifEmpty { headerText } }
    val productImageUrl = productImageUrl ?: imageUrl
    // Merged here so the message chain below sees descriptionText too.
    val description = description.ifEmpty { descriptionText }
    Scaffold(topBar = {
        PelneTroTopBar(
            title = title,
            navIcon = if (showBackButton) Icons.ARROW_LEFT.resId else null,
            onNavClick = onBack,
        )
    }) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With showImage false, no image is drawn and the bar moves up under the top bar.
            if (showImage) ProductImage(imageUrl = productImageUrl, scale = contentScale)
            PelneTroVerticalSpacer24()
            // No progress value is passed, so the bar animates without an end.
            LinearProgressIndicator(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = MainTheme.dimens.spacing16),
            )
            PelneTroVerticalSpacer24()
            // The first non-empty text in this order is shown. For example, only subTitle = "Wait"
            // gives "Wait"; all empty gives an empty line.
            PelneTroParagraphMediumText(
                modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                text = message.ifEmpty { description.ifEmpty { subtitle.ifEmpty { subTitle.ifEmpty { progressMessage } } } },
                textAlign = TextAlign.Center,
            )
        }
    }
}

