/*
 * A plain () -> Unit callback that HelpButton passes as onClick; each click asks the view model
 * for its help intent.
 */
package com.brabefen.luna.windowactuators.setup.view

import com.brabefen.luna.windowactuators.setup.viewmodel.WindowActuatorSetupHubViewModel

internal class OpenHelpAction(
    private val viewModel: WindowActuatorSetupHubViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.getHelpIntent()
    }
}
