/*
 * Builds the contents of a home-picker dropdown: a scrolling list with a capped height and one row
 * per entry in houses, then a divider, then a fixed "Add new home" item. The caller owns the
 * selection and the menu-open flag as MutableState objects, so this class writes to them directly
 * and the caller sees the change when Compose redraws. Picking a row stores its key as the
 * selection, closes the menu and then reports the key. The add item closes the menu and then runs
 * onAction.
 */
package com.brabefen.luna.main.home.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.pelnetro.design.theme.MainTheme

class DropdownMenuContent(
    private val onAction: () -> Unit,
    private val houses: Map<String, String>,
    private val onSelect: (String) -> Unit,
    private val selectedHouse: MutableState<String>,
    private val menuExpanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.drawMenu() = Column(
        modifier = Modifier.width(DropdownMenuWidth),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Column(
            modifier = Modifier
                .heightIn(max = DropdownMaxHeight)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Rows appear in the map's iteration order. Each key is the id that is stored when the
            // row is picked, and each value is the label shown. An empty map leaves only the
            // divider and the add item.
            houses.forEach { map ->
                DropdownMenuItem(
                    text = {
                        SelectableRowContent(
                            map.value,
                            map.key,
                            selectedHouse
                        ).drawRow()
                    },
                    onClick = {
                        selectAndClose(map.key)
                    },
                    modifier = Modifier
                        .heightIn(max = MainTheme.dimens.spacing40)
                )
            }
        }

        HorizontalDivider(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing12,
                vertical = MainTheme.dimens.spacing4
            ),
            color = MainTheme.colors.borderDivider
        )

        DropdownMenuItem(
            text = { Text(text = "Add new home", style = MainTheme.typography.labelMedium) },
            onClick = {
                closeAndRun()
            },
        )
    }

    /**
     * The shared selection is set before onSelect runs, so the callback already finds the new id
     * in selectedHouse.
     */
    private fun selectAndClose(id: String) {
        selectedHouse.value = id
        menuExpanded.value = false
        onSelect(id)
    }

    private fun closeAndRun() {
        menuExpanded.value = false
        onAction()
    }
}
