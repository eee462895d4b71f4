package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import com.brabefen.luna.alarms.model.SecurityArea

/**
 * Selects [area] and reports it to the callback.
 */
internal class SecurityAreaSelectAction(
    private val area: SecurityArea,
    private val onAreaSelected: (SecurityArea?) -> Unit,
    private val selectedArea: MutableState<SecurityArea?>,
) : () -> Unit {

    override fun invoke() {
        selectedArea.setSelectedArea(area)
        onAreaSelected(selectedArea.getSelectedArea())
    }
}
