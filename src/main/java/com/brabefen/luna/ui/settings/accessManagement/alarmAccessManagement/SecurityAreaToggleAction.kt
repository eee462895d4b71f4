/*
 * Selects this item's area on toggle: it is stored first, and the value read back from the state
 * is then passed to the callback.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import com.brabefen.luna.alarms.model.SecurityArea

internal class SecurityAreaToggleAction(
    private val area: SecurityArea,
    private val onAreaSelected: (SecurityArea?) -> Unit,
    private val selectedArea: MutableState<SecurityArea?>,
) : (Boolean) -> Unit {

    /**
     * The Boolean is ignored, so any toggle selects area.
     */
    override fun invoke(active: Boolean) {
        selectedArea.setSelectedArea(area)
        onAreaSelected(selectedArea.getSelectedArea())
    }
}
