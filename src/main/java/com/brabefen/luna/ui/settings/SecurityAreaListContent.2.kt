package com.brabefen.luna.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AreaId
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

/**
 * Builds rows for a LazyColumn: one per area plus a trailing "none" row, so n areas give n + 1
 * items.
 */
fun SecurityAreaListContent(
    list: List<SecurityArea>,
    onSelectArea: (SecurityArea?) -> Unit,
    selectedSecurityAreaState: MutableState<SecurityArea?>
): LazyListScope.() -> Unit {

    fun LazyListScope.populateList() {
        // An empty list still renders the trailing "none" row.
        items(
            count = list.size,
        ) { item ->
            val area = list[item]
            // A missing name shows an empty title instead of failing.
            val areaName = area.name ?: ""
            // A missing firmware area id falls back to AREA_1 for the description.
            val areaId = area.hubFirmwareAreaId ?: AreaId.AREA_1
            PelneTroRadioItem(
                modifier = Modifier
                    .clickable(
                        onClick = SecurityAreaSelectAction(
                            onSelectArea,
                            selectedSecurityAreaState
                        )
                    ),
                title = areaName,
                description = areaId.areaName,
                isSelected = area == selectedSecurityAreaState.value,
                onSelect = SecurityAreaCheckedAction(
                    area,
                    onSelectArea,
                    selectedSecurityAreaState
                )
            )
        }
        // Trailing entry for not using any security area
        item {
            // Clears the state before calling back, so this row shows as selected even if the
            // callback does nothing.
            PelneTroRadioItem(
                title = stringResource(R.string.sh_security_area_none),
                description = stringResource(R.string.i_dont_use_areas),
                isSelected = selectedSecurityAreaState.value == null,
                onSelect = {
                    selectedSecurityAreaState.value = null
                    onSelectArea(null)
                },
            )
        }
    }

    return { populateList() }
}
