/*
 * Draws one banner message as small, secondary-colored text for use inside an animated content
 * transition.
 */
package com.brabefen.luna.alarms.armDisarm

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.MainTheme

object DynamicBannerMessageText {
    @Composable
    fun AnimatedContentScope.renderMessage(targetMessage: String) {
        PelneTroLabelSmallText(
            text = targetMessage,
            color = MainTheme.colors.contentSecondary,
        )
    }
}
