/*
 * Draws the SecurityAreaList, inset by the padding values passed to Content, using the titles,
 * areas and selection callback fixed when the object is built.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brabefen.luna.alarms.model.SecurityArea

class SecurityAreaContent(
    private val titles: List<String>,
    private val areas: List<SecurityArea>,
    private val onAreaSelected: (SecurityArea) -> Unit
) {
    @Composable
    fun Content(paddingValues: PaddingValues) {
        SecurityAreaList(
            modifier = Modifier.padding(paddingValues),
            titles = titles,
            areas = areas,
            onAreaSelected = onAreaSelected,
            scrollTag = "KeyFobSecurityAreaAccess"
        )
    }
}
