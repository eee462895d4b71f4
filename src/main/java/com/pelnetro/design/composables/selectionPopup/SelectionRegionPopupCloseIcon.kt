/*
 * Draws the popup's close glyph as a Material3 Icon, sized to the theme's spacing24 and loaded
 * from the XMARK resource. A null contentDescription gives the icon no accessibility label of its
 * own.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme

internal class SelectionRegionPopupCloseIcon {
    companion object {
        val instance = SelectionRegionPopupCloseIcon()
    }

    @Composable
    fun IconContent() {
        Icon(
            modifier = Modifier.size(MainTheme.dimens.spacing24),
            painter = painterResource(Icons.XMARK.resId),
            contentDescription = null
        )
    }
}
