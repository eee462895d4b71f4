/*
 * Renders the list's none option as a radio item that shows the given description and is shown as
 * selected when the selection read from the state is null. Toggling it runs a ClearSelectionAction
 * built from the same state and callback.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.SecurityArea
import com.pelnetro.design.composables.listItem.PelneTroRadioItem

internal class SecurityAreaRadioItem(
    private val noneDescription: String,
    private val selectedArea: MutableState<SecurityArea?>,
    private val onAreaSelected: (SecurityArea?) -> Unit,
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        PelneTroRadioItem(
            title = stringResource(R.string.access_management_alarm_access_no_area),
            description = noneDescription,
            selected = selectedArea.getSelectedArea() == null,
            onCheckedChange = remember(selectedArea, onAreaSelected) {
                ClearSelectionAction(onAreaSelected, selectedArea)
            },
        )
    }
}
