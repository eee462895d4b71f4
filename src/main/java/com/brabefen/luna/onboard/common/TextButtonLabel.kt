/*
 * Draws the fixed dont_receive_otp string as small label text inside a row; the label value itself
 * is never displayed.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelnetro.design.composables.PelneTroLabelSmallText
import com.pelnetro.design.theme.MainTheme

internal class TextButtonLabel (private val label: String){

    @Composable
    fun RowScope.renderLabel() {
        PelneTroLabelSmallText(
            text = stringResource(R.string.dont_receive_otp),
            color = if (label.isEmpty()) MainTheme.colors.contentPrimary else MainTheme.colors.backgroundTertiary
        )
    }
}
