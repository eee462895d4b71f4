/*
 * Adapts a window control callback that takes a group id and a value. It forwards the call to the
 * view model only when the current control state is Default or Information. Any other state is
 * logged at debug level and dropped.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import com.pelnetro.design.composables.card.WindowControlState
import org.slf4j.LoggerFactory

/**
 * Logger named after the fragment and used by this file's operation.
 */
private val logger = LoggerFactory.getLogger("WindowActuatorFragment")

class WindowControlOperation(
    private val model: WindowActuatorDashboardViewModel,
    private val state: MutableState<WindowControlState>
) : (Int, Int) -> Unit {

    override fun invoke(groupId: Int, value: Int) {
        when (WindowActuatorFragment.getWindowControlState(state)) {
            is WindowControlState.Default -> {
                model.operateWindowControl(groupId, value)
            }
            is WindowControlState.Information -> {
                model.operateWindowControl(groupId,value)
            }
            else -> {
                logger.debug("WindowControlState type that does not need to be processed")
            }
        }
    }
}
