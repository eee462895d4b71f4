package com.brabefen.luna.ui.common.components

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.pelnetro.design.composables.PelneTroIcon
import com.pelnetro.design.theme.Icons

/**
 * Icon content for paragraph text field components.
 */
object ParagraphPencilIcon {
    /**
     * Renders the pencil icon for the paragraph field component.
     */
    @Composable
    fun renderPencilIcon() {
        // Only the width is set, to 24 dp, the same as the clear icon in ParagraphClearIcon.
        PelneTroIcon(modifier = Modifier.width(24.dp), icon = Icons.PENCIL)
    }
}
