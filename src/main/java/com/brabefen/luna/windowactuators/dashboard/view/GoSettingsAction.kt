/*
 * Adapts the view model's settings navigation to a no-argument callback, which runs each time it
 * is invoked.
 */
package com.brabefen.luna.windowactuators.dashboard.view

import com.brabefen.luna.windowactuators.dashboard.viewmodel.WindowActuatorDashboardViewModel

class GoSettingsAction(
    private val model: WindowActuatorDashboardViewModel
) : () -> Unit {

    override fun invoke() {
        model.goSettings()
    }
}
