/*
 * Supplies a composable whose empty body draws nothing, reached through the shared companion
 * instance.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.runtime.Composable

internal class SelectionRegionPopupEmptyContent {
    companion object {
        val instance = SelectionRegionPopupEmptyContent()
    }

    @Composable
    fun EmptyContent() {
    }
}
