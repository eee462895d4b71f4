/*
 * Fills a lazy list with one radio row per security area, then a final row built from the title.
 * All rows share one MutableState for the selected area. Each area row compares itself with that
 * state to decide whether it is marked, and routes taps through SecurityAreaToggleAction with the
 * same state and callback.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

class SecurityAreaListBuilder(
    private val areas: List<SecurityArea>,
    private val onAreaSelected: (SecurityArea?) -> Unit,
    private val selectedArea: MutableState<SecurityArea?>,
    private val title: String
) {
    /**
     * Call this from a lazy list's content block, because the rows are added to the given scope.
     */
    fun addSecurityAreaItems(lazyListScope: LazyListScope) {
        with(lazyListScope) {
            items(areas) { securityArea ->
                val name = securityArea.name

                // An area with no hub firmware id is described with AREA_1's name, so it looks the
                // same as an area that is really on area 1.
                val areaName = (securityArea.hubFirmwareAreaId ?: AreaId.AREA_1).areaName

                // The state may yield null, and then no area row is marked.
                val isSelected = securityArea == selectedArea.getSelectedArea()

                // Tapping the row and toggling the radio both select this row's area.
                val select = SecurityAreaToggleAction(
                    area = securityArea,
                    onAreaSelected = onAreaSelected,
                    selectedArea = selectedArea
                )
                PelneTroRadioItem(
                    modifier = Modifier.clickable(onClick = { select(true) }),
                    label = name ?: "",
                    description = areaName,
                    selected = isSelected,
                    onSelected = select
                )
            }

            // Added after all area rows, so this title row always comes last.
            item {
                SecurityAreaRadioItem(
                    noneDescription = title,
                    selectedArea = selectedArea,
                    onAreaSelected = onAreaSelected
                )(this)
            }
        }
    }
}
