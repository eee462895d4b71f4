/*
 * Builds a fixed list of six selection bottom sheet items, stacked from the top and aligned to the
 * start edge. SheetContent is an extension on ColumnScope declared inside the class, so a caller
 * needs both a ColumnScope and the shared instance, for example instance.run { SheetContent() }.
 * Each item is wired by function reference to its own handler on that instance.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.pelnetro.design.theme.Icons

/**
 * Sample content for the selection bottom sheet: a column of items whose click handlers do nothing.
 */
internal class SelectionBottomSheetSampleContent {
    companion object {
        /**
         * Single shared instance in the companion; it supplies the dispatch receiver that
         * SheetContent needs.
         */
        val instance = SelectionBottomSheetSampleContent()
    }

    /**
     * Bound as ::onFirstItemClick to this instance; the empty body means a click has no effect.
     */
    private fun onFirstItemClick() {}

    private fun onDeleteItemClick() {}

    private fun onThirdItemClick() {}

    /**
     * Public, unlike the other handlers, so code outside the class can reference it directly.
     */
    fun onFourthItemClick() {}

    private fun onFifthItemClick() {}

    fun onSixthItemClick() {}

    @Composable
    fun ColumnScope.SheetContent() {
        // Each icon is read once and reused; five of the six items share renameIcon.
        val renameIcon = Icons.PENCIL
        val deleteIcon = Icons.DELETE

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            PelneTroSelectionBottomSheetItem(
                text = "Rename Fingerprint",
                iconResourceId = renameIcon,
                onClick = ::onFirstItemClick
            )
            // The only item with different text and a different icon.
            PelneTroSelectionBottomSheetItem(
                text = "Delete Fingerprint",
                iconResourceId = deleteIcon,
                onClick = ::onDeleteItemClick
            )
            PelneTroSelectionBottomSheetItem(
                text = "Rename Fingerprint",
                iconResourceId = renameIcon,
                onClick = ::onThirdItemClick
            )
            PelneTroSelectionBottomSheetItem(
                text = "Rename Fingerprint",
                iconResourceId = renameIcon,
                onClick = ::onFourthItemClick
            )
            PelneTroSelectionBottomSheetItem(
                text = "Rename Fingerprint",
                iconResourceId = renameIcon,
                onClick = ::onFifthItemClick
            )
            PelneTroSelectionBottomSheetItem(
                text = "Rename Fingerprint",
                iconResourceId = renameIcon,
                onClick = ::onSixthItemClick
            )
        }
    }
}
