/*
 * Handles a toggle of the none option: the held selection is cleared first, and only then is null
 * reported to the callback.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import com.brabefen.luna.alarms.model.SecurityArea

internal class ClearSelectionAction(
    private val onAreaSelected: (SecurityArea?) -> Unit,
    private val selectedArea: MutableState<SecurityArea?>,
) : (Boolean) -> Unit {

    /**
     * The Boolean is never read, so every call clears the selection.
     */
    override fun invoke(active: Boolean) {
        selectedArea.setSelectedArea(null)
        onAreaSelected(null)
    }
}
