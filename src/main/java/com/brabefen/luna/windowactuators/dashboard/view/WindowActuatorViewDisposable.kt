/*
 * Resets the dashboard view model when the view leaves composition, after logging a warning.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import androidx.compose.runtime.DisposableEffectResult
import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel
import org.slf4j.LoggerFactory

private val logger = LoggerFactory.getLogger("WindowActuatorView")

class WindowActuatorViewDisposable(private val model: WindowActuatorDashboardViewModel):
    DisposableEffectResult {
    override fun dispose() {
        logger.warn("WindowActuatorView leave composition")
        // Logging comes first, so the warning is recorded even if reset throws.
        model.reset()
    }

}
