/*
 * Shows a prompt that a keypad needs a firmware update. The screen composable reads the product
 * image URL from the view model as Compose state. It passes that URL, together with the caller's
 * texts and callbacks, to a stateless content composable, and it routes system back to
 * onNavigateBack. The content picks one of two SingleButtonInformationScreen layouts depending on
 * whether a sub text is present. In both layouts a primary-button tap reaches onUpdate only while
 * isPrimaryButtonEnabled is true.
 */
package com.brabefen.luna.keypads.keypadUpdate.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.keypads.common.viewmodel.KeypadResourcesViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.pelnetro.design.composables.PelneTroLabelMediumText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

@Composable
fun KeypadNeedToUpdateScreen(
    keypadResourcesViewModel: KeypadResourcesViewModel,
    title: String,
    infoMessage: String,
    subTextMessage: String,
    primaryButtonText: String,
    isCompact: Boolean,
    onUpdate: () -> Unit,
    onNavigateBack: () -> Unit,
    isPrimaryButtonEnabled: Boolean,
    onCloseIcon: () -> Unit,
) {
    // collectAsState subscribes to productImageUrl, so the screen recomposes with the new URL each
    // time the flow emits.
    val imageUrl by keypadResourcesViewModel.productImageUrl.collectAsState()
    KeypadNeedToUpdateContent(
        title,
        imageUrl,
        infoMessage,
        subTextMessage,
        primaryButtonText,
        isCompact,
        onUpdate,
        onNavigateBack,
        isPrimaryButtonEnabled,
        onCloseIcon,
    )

    // System back calls onNavigateBack, the same callback that the on-screen back action receives.
    BackHandler { onNavigateBack() }
}

/**
 * Takes the image URL as a plain string instead of the view model, so everything it shows follows
 * from its arguments.
 */
@Composable
fun KeypadNeedToUpdateContent(
    title: String,
    image: String,
    infoMessage: String,
    subTextMessage: String,
    primaryButtonText: String,
    isCompact: Boolean,
    onUpdate: () -> Unit,
    onNavigateBack: () -> Unit,
    isPrimaryButtonEnabled: Boolean,
    onCloseIcon: () -> Unit,
) {
    // With an empty subTextMessage, the shared screen renders infoMessage itself. Any non-empty
    // sub text, even whitespace, selects the custom stacked layout below.
    if (subTextMessage.isEmpty()) {
        // The click lambda checks isPrimaryButtonEnabled when the tap happens, so while it is
        // false a tap does nothing and onUpdate is not called.
        SingleButtonInformationScreen(
            title = title,
            infoMessage = infoMessage,
            primaryButtonText = primaryButtonText,
            onCloseClick = onCloseIcon,
            onBackClick = onNavigateBack,
            onPrimaryButtonClick = { if (isPrimaryButtonEnabled) onUpdate() },
            productImageUrl = image
        )
    } else {
        // With a sub text, the info message and the sub text are shown stacked and centered
        SingleButtonInformationScreen(
            title = title,
            information = { modifier ->
                Column(
                    modifier = modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The main message uses the label style and is centered to match the Column's
                    // horizontal alignment.
                    PelneTroLabelMediumText(
                        text = infoMessage,
                        textAlign = TextAlign.Center
                    )
                    // The theme's spacing16 top padding separates the sub text from the message
                    // above it.
                    PelneTroParagraphMediumText(
                        modifier = Modifier
                            .padding(top = MainTheme.dimens.spacing16),
                        text = subTextMessage,
                        textAlign = TextAlign.Center
                    )
                }
            },
            primaryButtonText = primaryButtonText,
            onCloseClick = onCloseIcon,
            onBackClick = onNavigateBack,
            onPrimaryButtonClick = { if (isPrimaryButtonEnabled) onUpdate() },
            productImageUrl = image
        )
    }

}
