/*
 * Wraps the fragment's static close-dialog routine in a function object so it can be passed where
 * a no-argument callback is expected.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel

class CloseOperationDialogReference(
    private val model: WindowActuatorDashboardViewModel,
    private val fragment: WindowActuatorFragment,
    private val state: MutableState<Boolean>
) : () -> Unit {

    /**
     * Delegates with the stored model, fragment and dialog flag.
     */
    override fun invoke() {
        WindowActuatorFragment.closeOperationDialog(model, fragment, state)
    }
}
