/*
 * Renders a header and two paragraphs of fixed text in a top-aligned, start-aligned column, with a
 * vertical spacer after each one. Theme horizontal padding is chained after the caller's modifier.
 * The caller therefore controls size and placement, while the side inset comes from the theme.
 */
package com.brabefen.luna.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnetro.design.composables.PelneTroHeaderSmallText
import com.pelnetro.design.composables.PelneTroParagraphMediumText
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.theme.MainTheme

class HeroWithBodyContent {

    @Composable
    fun draw(modifier: Modifier) {
        Column(
            modifier = modifier.padding(horizontal = MainTheme.dimens.spacing16),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {

            PelneTroHeaderSmallText(text = "Some Message Displayed Here")

            PelneTroVerticalSpacer16()

            PelneTroParagraphMediumText(text = "Some Message Displayed Here")

            PelneTroVerticalSpacer16()

            PelneTroParagraphMediumText(text = "Some Message Displayed Here again and again and again")

            // A spacer also follows the last paragraph, which leaves a gap before whatever the
            // caller places below this column.
            PelneTroVerticalSpacer16()
        }
    }

    companion object {
        val instance = HeroWithBodyContent()
    }
}
