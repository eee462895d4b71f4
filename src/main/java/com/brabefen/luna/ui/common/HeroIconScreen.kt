/*
 * Draws a centred success screen with a large tick, a title and an optional message, with one
 * button docked at the bottom. The inner column takes the height the dock leaves and centres its
 * content in it. Pairs of alternative parameters are resolved by taking the first non-null one.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelnetro.design.composables.PelneTroHeaderMediumText
import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.button.PelneTroButtonDock
import com.pelnetro.design.composables.button.PelneTroPrimaryButton
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

/**
 * A finishing screen: a large tick, the title and the message centred above one button. Callers give the
 * message as message or body, and the button as primaryButtonText/onPrimaryButtonClick or
 * footerTextButton/onClickFooter.
 */
@Composable
fun HeroIconScreen(
    title: String,
    message: String? = null,
    body: String? = null,
    imageSize: Dp = 120.dp,
    primaryButtonText: String? = null,
    footerTextButton: String? = null,
    onPrimaryButtonClick: (() -> Unit)? = null,
    onClickFooter: (() -> Unit)? = null,
) {
    // The outer column fills the screen, so the dock below is pushed to the bottom.
    Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        // weight(1f) gives this column all height left after the dock, and the centre arrangement
        // places the tick and texts in the middle of that space.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = MainTheme.dimens.spacing16),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tick is square, sized by imageSize (120 dp unless given).
            PelneTroIcon(modifier = Modifier.size(imageSize), icon = Icons.CHECK_CIRCLE, tint = MainTheme.colors.contentAccent)
            PelneTroVerticalSpacer24()
            PelneTroHeaderMediumText(text = title, textAlign = TextAlign.Center)
            // The spacer stays even when neither message nor body is given.
            PelneTroVerticalSpacer16()
            (message ?: body)?.let { PelneTroParagraphMediumText(text = it, textAlign = TextAlign.Center) }
        }
        PelneTroButtonDock {
            // The label is primaryButtonText when non-null, else footerTextButton. The click picks
            // onPrimaryButtonClick, else onClickFooter, each time it runs, and does nothing when
            // both are null.
            PelneTroPrimaryButton(text = primaryButtonText ?: footerTextButton, onClick = { (onPrimaryButtonClick ?: onClickFooter)?.invoke() })
        }
    }
}
