/*
 * Reports the currently held area, possibly null, to the callback without changing the selection;
 * the value depends on the state at call time.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import com.brabefen.luna.alarms.model.SecurityArea

internal class SecurityAreaSelectAction(
    private val onAreaSelected: (SecurityArea?) -> Unit,
    private val selectedArea: MutableState<SecurityArea?>,
) : () -> Unit {

    override fun invoke() {
        onAreaSelected(selectedArea.getSelectedArea())
    }
}
