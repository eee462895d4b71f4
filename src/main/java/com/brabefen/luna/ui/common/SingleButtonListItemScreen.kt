/*
 * Shows a screen with a title, back navigation, a primary button and an optional secondary button,
 * and a body made of an info paragraph followed by one caller-drawn row for each list item. It
 * passes the title, button texts and callbacks to DynamicButtonDynamicBodyScreen and fills that
 * screen's content slot.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.theme.MainTheme

@Composable
fun <T> SingleButtonListItemScreen(
    title: String,
    infoMessage: String,
    primaryButtonText: String,
    secondaryButtonText: String? = null,
    primaryButtonEnabled: Boolean = true,
    onNavigateBack: () -> Unit,
    onPrimaryButton: () -> Unit,
    onSecondaryButton: (() -> Unit)? = null,
    items: List<T>,
    makeItem: @Composable (T) -> Unit,
) {
    DynamicButtonDynamicBodyScreen(
        title = title,
        primaryButtonText = primaryButtonText,
        primaryButtonEnabled = primaryButtonEnabled,
        secondaryButtonText = secondaryButtonText,
        onNavigateBack = onNavigateBack,
        onPrimaryButton = onPrimaryButton,
        // Without a secondary action the button does nothing
        onSecondaryButton = onSecondaryButton ?: {},
    ) {
        PelneTroParagraphMediumText(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing16,
                vertical = MainTheme.dimens.spacing24,
            ),
            text = infoMessage,
        )

        // Items are drawn in list order by makeItem with no keys, so an empty list leaves only the
        // info message in the body.
        items.forEach { item ->
            makeItem(item)
        }
    }
}
