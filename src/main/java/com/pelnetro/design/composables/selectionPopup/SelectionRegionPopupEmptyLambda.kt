package com.pelnetro.design.composables.selectionPopup

import androidx.compose.runtime.Composable

internal class SelectionRegionPopupEmptyLambda {
    companion object {
        val instance = SelectionRegionPopupEmptyLambda()
    }

    /**
     * Emits nothing, for slots that need content but should show none.
     */
    @Composable
    fun EmptyContent() {
    }
}
