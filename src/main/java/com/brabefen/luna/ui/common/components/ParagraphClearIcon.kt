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
object ParagraphClearIcon {
    /**
     * Renders the clear icon for the paragraph field component.
     */
    @Composable
    fun renderClearIcon() {
        // Only the width is set, to 24 dp, the same as the pencil icon in
        // ParagraphPencilIcon.
        PelneTroIcon(modifier = Modifier.width(24.dp), icon = Icons.XMARK_CIRCLE_FILLED)
    }
}
