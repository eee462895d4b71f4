/*
 * Supplies a fixed item for a lazy list: a vertical spacer, then a small paragraph of key fob text
 * in the theme's secondary content colour, inset horizontally by the theme's 16 spacing. The
 * constructor is private, so the shared companion instance is the only object.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.R
import com.pelnetro.design.composables.PelneTroParagraphSmallText
import com.pelnetro.design.composables.PelneTroVerticalSpacer20
import com.pelnetro.design.theme.MainTheme

class KeyFobDetailsLambda private constructor() {
    companion object {
        val instance: KeyFobDetailsLambda = KeyFobDetailsLambda()
    }

    @Composable
    fun renderContent(item: LazyItemScope) {
        // The spacer comes before the text and separates it from the item above.
        PelneTroVerticalSpacer20()
        PelneTroParagraphSmallText(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing16
            ),
            text = stringResource(R.string.gmv2_secondary_panels_key_fob),
            styledColor = MainTheme.colors.contentSecondary
        )
    }
}
